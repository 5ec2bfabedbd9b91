package net.fenmeno.voicenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The rules the jobs rest on: the meter's warnings, durations and transcripts, marks and
 *  corrections, and when work may run. */
public class RulesTest {

    private static final String LOUD = "Too loud: hold the phone a little further away";
    private static final String SILENT = "I can't hear anything: check the microphone isn't covered";
    private static final String SOFT = "A bit quiet: hold the phone closer or speak up";

    @Test
    public void meterWarnsInOrder() {
        Meter m = new Meter();
        assertEquals("", m.feed(0, 5000));
        assertEquals("", m.feed(100, 32767));
        assertEquals("", m.feed(900, 32767));
        assertEquals(LOUD, m.feed(1900, 32767));
        // Three clips over more than two seconds are no warning; silence is counted from the last.
        assertEquals("", m.feed(4000, 32767));
        assertEquals("", m.feed(9000, 0));
        assertEquals(SILENT, m.feed(9001, 0));

        Meter soft = new Meter();
        assertEquals("", soft.feed(0, 1000));
        assertEquals("", soft.feed(3000, 1200));
        assertEquals(SOFT, soft.feed(6000, 1000));
        assertEquals(SOFT, soft.feed(9000, 5000));
        assertEquals("", soft.feed(12000, 5000));

        assertEquals(0.0, Meter.level(0), 0);
        assertEquals(1.0, Meter.level(Meter.MAX), 0);
    }

    @Test
    public void durationsAndTranscripts() {
        assertEquals("0:00", Text.dur(0));
        assertEquals("1:05", Text.dur(65999));
        assertEquals("59:59", Text.dur(3599000));
        assertEquals("1:00:05", Text.dur(3605000));
        assertEquals(1000, Text.estimateMs(Text.BIT_RATE / 8));
        assertEquals("milk\n\nbread", Text.body("# Groceries\n\nmilk\n\nbread\n"));
        assertEquals("milk # not a title", Text.body("  milk # not a title "));
        assertEquals("", Text.body("# Only a title"));
    }

    @Test
    public void marksAndCorrections() {
        assertArrayEquals(new long[]{1200, 3400}, Notes.marks(Notes.addMark("1200", 3400)));
        assertEquals("0", Notes.addMark("", -5));
        assertArrayEquals(new long[]{5, 7}, Notes.marks("5,x,7"));

        String body = "one\n\ntwo\n  \nthree\n\nfour";
        assertEquals("one\n\ntwo\n\nthree\n✎ Correction (0:30): fixed\n\nfour",
                Notes.withTakes(body, 60000, Arrays.asList(take(30000, " fixed "))));
        assertEquals("one\n✎ Correction (0:00): start\n\ntwo\n\nthree\n\nfour\n✎ Correction (2:00): late",
                Notes.withTakes(body, 60000, Arrays.asList(take(-1, "start"), take(120000, "late"),
                        take(1000, " "))));
        assertEquals("one\n✎ Correction (0:10): end",
                Notes.withTakes("one", 0, Arrays.asList(take(10000, "end"))));
    }

    private static Notes.Note take(long atMs, String text) {
        Notes.Note t = new Notes.Note();
        t.atMs = atMs;
        t.text = text;
        return t;
    }

    @Test
    public void pressureLevels() {
        assertEquals(Pressure.Level.NORMAL, Pressure.decide(false, -1, false, 0));
        assertEquals(Pressure.Level.CRITICAL, Pressure.decide(false, 14, false, 0));
        assertEquals(Pressure.Level.NORMAL, Pressure.decide(false, 14, true, 0));
        assertEquals(Pressure.Level.CONSERVE, Pressure.decide(false, 29, false, 1));
        assertEquals(Pressure.Level.CONSERVE, Pressure.decide(true, 100, true, 0));
        assertEquals(Pressure.Level.CONSERVE, Pressure.decide(false, 100, true, 2));
        assertEquals(Pressure.Level.CRITICAL, Pressure.decide(false, 100, true, 3));
    }
}
