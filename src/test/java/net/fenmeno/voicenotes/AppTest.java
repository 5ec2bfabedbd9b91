/*
 * Robolectric tests that drive the list, recording, marking, correction and note screens the way a
 * user does. They check both what the screens show and what is saved on disk. Notes are saved
 * directly, and the main looper's clock is advanced by hand for the timed screens. A recording
 * starts by granting the microphone, building RecordActivity, then creating and starting the
 * service it asked for. The service controller is kept in a field, so each test's recording is
 * destroyed afterwards.
 */
package net.fenmeno.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 6, from the screens, as a person runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RecordService> service;

    @After
    public void end() {
        if (service != null) {
            // Destroying the service ends any recording, so RecordService's static state does not
            // carry into the next test. Clearing done stops a finished test's activity from being
            // redrawn.
            service.destroy();
        }
        Send.done = null;
    }

    /** The microphone that another app holds. */
    @Implements(MediaRecorder.class)
    public static class BusyMic extends ShadowMediaRecorder {
        /**
         * A failing prepare makes RecordService's setup throw, which takes its failed path.
         */
        @Override
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("microphone in use");
        }
    }

    private Notes.Note note(String id, String title, String state, String text, String parent) {
        Notes.Note n = new Notes.Note();
        n.id = id;
        n.title = title;
        n.state = state;
        n.text = text;
        n.parent = parent;
        // Every note made here lasts 60000 ms, shown as 1:00.
        n.ms = 60000;
        Notes.save(app, n);
        return n;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs timed UI work such as the recording
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts recording as a person does (microphone allowed), and the service as the system does. */
    private ActivityController<RecordActivity> record(Intent i) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<RecordActivity> a = Robolectric.buildActivity(RecordActivity.class, i).setup();
        // The next started service is the intent RecordActivity sent. It is then created and
        // started as the system would do it.
        service = Robolectric.buildService(RecordService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return a;
    }

    @Test
    public void listShowsNotesNewestFirstAndRecovers() throws IOException {
        // Notes made here: a titled note with a transcript, an untitled one waiting, a take of the
        // first, and two left recording, only one of them with audio.
        note("20260101-090000", "Groceries", "recorded", "# Groceries\n\nmilk", "");
        note("20260102-090000", "", "recorded", "", "");
        note("20260102-100000", "Correction at 0:00", "recorded", "eggs", "20260101-090000");
        note("20260103-090000", "", "recording", "", "");
        // 40000 bytes at 64000 bit/s estimate 5000 ms, the 0:05 expected below.
        Files.write(Notes.newAudio(app, "20260103-090000").toPath(), new byte[40000]);
        note("20260103-100000", "", "recording", "", "");

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String s = Views.text(a);
        assertEquals("Recovered 1 interrupted recording", ShadowToast.getTextOfLatestToast());
        // The recording note without audio is removed by recovery. The one with audio stays as
        // interrupted.
        assertNull(Notes.load(app, "20260103-100000"));
        // The recovered note comes first, then the untitled one, then Groceries, newest id first.
        // Both untitled rows read "Voice note".
        int cut = s.indexOf("Voice note\n");
        int untitled = s.indexOf("Voice note\n", cut + 1);
        int groceries = s.indexOf("Groceries\n");
        assertTrue(s, 0 < cut && cut < untitled && untitled < groceries);
        assertTrue(s, s.substring(cut, untitled).contains("0:05\nInterrupted  ·  Waiting for the transcript"));
        assertTrue(s, s.substring(groceries).contains("1:00\nTranscript ready"));
        // The take is hidden from the list.
        assertTrue(s, !s.contains("Correction"));

        Views.find(a, "●  Record").performClick();
        assertEquals(RecordActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordsANoteAndReopeningAttaches() {
        RecordActivity a = record(null).get();
        String id = RecordService.current;
        // The recorder writes into the note's own audio file.
        assertEquals(Notes.newAudio(app, id).getPath(), shadowOf(RecordService.rec).getOutputPath());
        // 6.5 s with no sound from the shadow recorder: the timer reads 0:06 and the screen warns
        // it hears nothing.
        idle(6500);
        String s = Views.text(a);
        assertTrue(s, s.contains("●  Recording\n0:06\nI can't hear anything"));

        // A second RecordActivity attaches to the recording instead of starting another service or
        // note.
        RecordActivity again = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Views.text(again).contains("●  Recording\n0:06"));
        assertEquals(1, Notes.all(app).size());

        Views.find(a, "Title").setText("Groceries");
        Views.find(a, "Label").setText("home");
        Views.find(a, "■  Stop and save").performClick();
        // Destroying the service runs end(), which saves the note as recorded with its elapsed
        // length.
        service.destroy();
        service = null;
        Notes.Note n = Notes.load(app, id);
        assertEquals("recorded", n.state);
        // The elapsed time follows the looper clock, so 6500 ms idled lands in [6500, 7000).
        assertTrue(n.ms >= 6500 && n.ms < 7000);
        assertEquals("Groceries", n.title);
        assertEquals("home", n.label);
        assertNull(RecordService.current);
        assertTrue(Views.text(a).contains("Saved ✓"));

        // The last label is offered again for the next recording.
        RecordActivity next = Robolectric.buildActivity(RecordActivity.class).setup().get();
        assertEquals("home", Views.find(next, "home").getText().toString());
    }

    @Test
    public void marksAMoment() {
        RecordActivity a = record(null).get();
        idle(2000);
        Views.find(a, "★  Mark this moment").performClick();
        // 2000 ms idled make the mark 0:02 with a count of 1, stored in milliseconds.
        assertEquals("★  Marked 0:02  (1)", Views.find(a, "★").getText().toString());
        assertEquals("2000", Notes.load(app, RecordService.current).marks);
    }

    @Test
    public void refusedMicrophoneClosesAndFullStorageKeepsTheRecording() {
        RecordActivity refused = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // A denied microphone permission shows a toast and finishes the activity.
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Voice Notes needs the microphone", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        RecordActivity a = record(null).get();
        String id = RecordService.current;
        idle(1000);
        // Fires the full-storage callback by hand after 1000 ms, so the note is kept as recorded
        // at exactly 1000 ms.
        shadowOf(RecordService.rec).getInfoListener().onInfo(RecordService.rec,
                MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle(200);
        assertTrue(Views.text(a).contains("Stopped: phone storage nearly full. Saved."));
        assertEquals("recorded", Notes.load(app, id).state);
        assertEquals(1000, Notes.load(app, id).ms);
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void busyMicrophoneDeletesTheNote() {
        // With the microphone busy the setup fails, and no note is left behind.
        RecordActivity a = record(null).get();
        idle(200);
        assertTrue(Views.text(a).contains("Couldn't use the microphone"));
        assertTrue(Notes.all(app).isEmpty());
    }

    @Test
    public void opensANoteWithItsCorrections() {
        Notes.Note n = note("20260101-090000", "Groceries", "recorded",
                "# Groceries\n\nmilk and bread\n\ncall the office", "");
        n.label = "home";
        // Marks at 5000 and 40000 give two "Correct here" buttons, and the take at 40000 ms is
        // listed after the body.
        n.marks = "5000,40000";
        Notes.save(app, n);
        Notes.Note take = note("20260101-091000", "Correction at 0:40", "recorded", "eggs too", n.id);
        take.atMs = 40000;
        Notes.save(app, take);
        note("20260101-100000", "", "recorded", "", "");

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("note", n.id)).setup();
        String s = Views.text(c.get());
        assertTrue(s, s.contains("Groceries\nhome  ·  "));
        // The "# Groceries" line is stripped from the body, and the take appears as a correction
        // line at 0:40.
        assertTrue(s, s.contains("  ·  1:00\n✎  Correct from the start\n★  0:05  ·  Correct here\n"
                + "★  0:40  ·  Correct here\nmilk and bread\n\ncall the office\n✎ Correction (0:40): eggs too\n"));

        // newIntent switches the same activity to a note with no transcript yet.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("note", "20260101-100000"));
        assertTrue(Views.text(c.get()).contains("No transcript yet"));
    }

    @Test
    public void recordsACorrectionAtAMark() {
        Notes.Note n = note("20260101-090000", "Groceries", "recorded", "milk\n\nbread", "");
        n.label = "home";
        n.marks = "40000";
        Notes.save(app, n);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("note", n.id)).setup();
        // The mark's button starts RecordActivity with the parent id and the mark's position.
        Views.find(c.get(), "★  0:40").performClick();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(n.id, i.getStringExtra("parent"));
        assertEquals(40000, i.getLongExtra("atMs", 0));

        // The note screen is paused and stopped while the take records, as it is when
        // RecordActivity covers it.
        c.pause().stop();
        // A different label stored from an earlier recording must not win: the take takes its
        // parent's label, home.
        app.getSharedPreferences("rec", 0).edit().putString("label", "work").apply();
        RecordActivity r = record(i).get();
        String take = RecordService.current;
        Views.find(r, "Correction at 0:40");
        Views.find(r, "home");
        // Reopened from the notification, and stopped there.
        RecordActivity again = Robolectric.buildActivity(RecordActivity.class).setup().get();
        Views.find(again, "■  Stop and save").performClick();
        service.destroy();
        service = null;
        Notes.Note t = Notes.load(app, take);
        assertEquals(n.id + " 40000 home Correction at 0:40 recorded",
                t.parent + " " + t.atMs + " " + t.label + " " + t.title + " " + t.state);

        // The take's transcript is written directly, and restart then resume rebuild the note with
        // it.
        t.text = "and eggs";
        Notes.save(app, t);
        c.restart().resume();
        assertTrue(Views.text(c.get()).contains("milk\n\nbread\n✎ Correction (0:40): and eggs"));
    }
}
