package net.fenmeno.voicenotes;

/** Decides which recording warning to show from a stream of
 *  amplitude readings.  RecordActivity polls; this decides what to SAY.
 *
 *  Checked in this order:
 *   - clipping: three full-scale readings within CLIP_WINDOW_MS;
 *   - silence: nothing above QUIET for SILENCE_MS after the warmup;
 *   - too soft: the loudest reading over a SOFT_MS window stayed
 *     between QUIET and SOFT.
 */
final class Meter {

    /** Close to int16 full scale (MAX). */
    static final int CLIP = 32000;
    /** Readings below this count as silence. */
    static final int QUIET = 400;
    /** A window whose loudest reading stays below this is too quiet. */
    static final int SOFT = 2500;

    /**
     * The silence warning fires once no reading has reached QUIET for longer than this.
     */
    static final long SILENCE_MS = 5000;
    /** Span in which three clipped readings trigger the warning. */
    static final long CLIP_WINDOW_MS = 2000;
    /**
     * Length of each too-soft window. Its verdict holds until the next window closes.
     */
    static final long SOFT_MS = 6000;
    /** Startup grace before the silence warning can fire. */
    static final long WARMUP_MS = 1500;

    /** Normalised 0..1 on a log scale. */
    static double level(int amp) {
        // Readings of 0 or 1 map to 0 here, so log10 never sees 0, which would give negative
        // infinity.
        if (amp <= 1) {
            return 0;
        }
        // Example: amp 1000 gives log10(1000) / log10(32767), about 3 / 4.515, or 0.66. amp 32767
        // gives 1.0.
        return Math.min(1.0, Math.log10(amp) / Math.log10(MAX));
    }

    static final int MAX = 32767;

    // State.  The last three clip times are kept in a ring buffer.
    private final long[] clipTimes = new long[3];
    private int clipN;
    private long start = -1;
    private long lastLoud = -1;
    private long winStart = -1;
    private int winMax;
    private boolean soft;

    /** The warning to show ("" for none).  Calling with increasing
     *  monotonic times is the contract; gaps are fine. */
    String feed(long now, int amp) {
        // The first call fixes the start time and seeds lastLoud, so silence is counted from the
        // first reading.
        if (start < 0) {
            start = lastLoud = now;
        }
        if (amp >= QUIET) {
            lastLoud = now;
        }
        if (amp >= CLIP) {
            // Ring buffer: clipN % 3 overwrites the oldest of the last three clip times.
            clipTimes[clipN % 3] = now;
            clipN++;
        }
        if (clipN >= 3) {
            long oldest = Long.MAX_VALUE;
            for (long t : clipTimes) {
                oldest = Math.min(oldest, t);
            }
            // Example: clips at 1000, 1800 and 2900 give 2900 - 1000 = 1900, which is within 2000
            // ms, so the warning fires.
            if (now - oldest <= CLIP_WINDOW_MS) {
                return "Too loud: hold the phone a little further away";
            }
        }
        // Hard silence after warmup.
        if (now - start > WARMUP_MS && now - lastLoud > SILENCE_MS) {
            return "I can't hear anything: check the microphone isn't covered";
        }
        // Too soft: judged once per window on its loudest reading.
        if (winStart < 0) {
            winStart = now;
        }
        winMax = Math.max(winMax, amp);
        if (now - winStart >= SOFT_MS) {
            // A window whose loudest reading is below QUIET clears the flag, so silence is never
            // reported as too soft.
            soft = winMax >= QUIET && winMax < SOFT;
            winStart = now;
            winMax = 0;
        }
        return soft
                ? "A bit quiet: hold the phone closer or speak up" : "";
    }
}
