/*
 * Small helpers on durations, the AAC bit rate and transcript text, shared by the recording
 * service, the screens and the notes.
 */
package net.fenmeno.voicenotes;

import java.util.Locale;

/** Small text rules shared by the screens and the notes. */
final class Text {

    private Text() {
    }

    /** The AAC bit rate RecordService records at, in bits per second. */
    static final int BIT_RATE = 64000;

    /** "m:ss", or "h:mm:ss" from an hour. */
    static String dur(long ms) {
        // Negative lengths count as 0 and leftover milliseconds are dropped: 59999 gives 0:59, and
        // 3725000 gives 1:02:05.
        long s = Math.max(0, ms) / 1000;
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** An AAC file's length from its size at BIT_RATE. */
    static long estimateMs(long bytes) {
        // At 64000 bit/s one second is 8000 bytes, so 40000 bytes give 5000 ms.
        return bytes * 8000 / BIT_RATE;
    }

    /** The transcript without a leading "# " title line, trimmed. */
    static String body(String text) {
        String t = text == null ? "" : text.trim();
        // Only a "# " first line is dropped: "# Groceries\n\nmilk" gives "milk", and a transcript
        // that is only a title becomes empty.
        if (t.startsWith("# ")) {
            int nl = t.indexOf('\n');
            t = nl < 0 ? "" : t.substring(nl + 1).trim();
        }
        return t;
    }
}
