/*
 * Tests the PC settings screen and the sending of recordings against the stub server that Pc runs
 * over HTTPS. The work happens on background threads, so the tests poll. await sleeps and drains
 * the main looper until a status text appears, and the transcript test waits for a notification.
 * The last two tests call Ear and Send directly, to check a resumed upload and the fresh start
 * after a checksum mismatch.
 */
package net.fenmeno.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 and 8 against the PC's stand-in (stubs/EarPc.java), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PcTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A recorded note whose audio is speech. */
    private Notes.Note recorded(String id) throws Exception {
        Notes.Note n = new Notes.Note();
        n.id = id;
        n.title = "Groceries";
        Notes.save(app, n);
        // Speech audio from the test resources, so the PC returns real words.
        try (InputStream in = getClass().getResourceAsStream("/speech.aac")) {
            Files.copy(in, Notes.newAudio(app, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return n;
    }

    /** Runs the main looper until {@code v} shows a text that starts with {@code s}. */
    private static String await(android.widget.TextView v, String s) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s. The text is returned either way, so a timeout
        // fails on the comparison with what was shown.
        for (int i = 0; i < 300 && !v.getText().toString().startsWith(s); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return v.getText().toString();
    }

    @Test
    public void settingsPairWithThePcAndReportAnother() throws Exception {
        Pc.use(app);
        // Clearing the preferences starts the screen unconfigured while the server keeps running.
        Ear.sp(app).edit().clear().commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(a, "PC settings").performClick();
        // An http address is refused before any request is made.
        Views.find(a, "Address").setText("http://localhost:" + Pc.port);
        Views.find(a, "Save and check").performClick();
        assertTrue(Views.text(a).contains("Sending is off: the address must start with https://"));

        Views.find(a, "http://").setText("https://localhost:" + Pc.port);
        Views.find(a, "Key").setText("wrong");
        Views.find(a, "Save and check").performClick();
        android.widget.TextView status = Views.find(a, "Checking");
        // The PC refuses the wrong key with 401, and the status shows the exception message.
        assertEquals("Couldn't reach the PC: PC answered 401: wrong key", await(status, "Couldn't"));

        Views.find(a, "wrong").setText(Pc.KEY);
        Views.find(a, "Save and check").performClick();
        String first = Ear.health(app).getString("server");
        assertEquals("Connected: paired with PC " + first, await(status, "Connected"));

        // The server restarts with a new id. The check reports another PC and offers pairing, and
        // the paired id stays the first one until the button is pressed.
        Pc.another();
        Views.find(a, "Save and check").performClick();
        String said = await(status, "Another PC");
        assertTrue(said, said.startsWith("Another PC answered ("
                + Ear.other(app) + ", not " + first + ")"));
        assertEquals(first, Ear.paired(app));
        Views.find(a, "Pair with this PC").performClick();
        assertEquals(Ear.health(app).getString("server"), Ear.paired(app));
        // Pairing rebuilds the settings, the new check matches, and so the pair button is gone.
        assertFalse(Views.text(a).contains("Pair with this PC"));
    }

    @Test
    public void recordingComesBackWrittenOut() throws Exception {
        Pc.use(app);
        recorded("20260101-090000");
        // Creating the activity starts a pass that uploads the note and waits for the transcript.
        // The loop below waits up to 60 s for the notification.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        for (int i = 0; i < 600 && shown.isEmpty(); i++) {
            Thread.sleep(100);
            shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        }
        Notes.Note n = Notes.load(app, "20260101-090000");
        // The stub's transcript is lower-case words, in paragraphs separated by blank lines.
        assertTrue(n.text, n.text.matches("[a-z' ]+(\n\n[a-z' ]+)*"));
        assertEquals("done", Ear.item(app, n.earId).getString("state"));
        assertEquals("Transcript ready: Groceries",
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Draining the looper runs the callback Send posted, which redraws the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Views.text(a).contains("Transcript ready"));
    }

    @Test
    public void uploadResumesWhereThePcStopped() throws Exception {
        Pc.use(app);
        File full = Notes.newAudio(app, recorded("20260101-090000").id);
        File half = new File(app.getCacheDir(), "audio.aac");
        // A copy of the first 5000 bytes, like an upload cut off midway.
        Files.write(half.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(full.toPath()), 5000));
        String job = Ear.create(app, "transcribe", "Groceries", null);
        Ear.upload(app, job, half);
        assertEquals(5000, Ear.sizeOnPc(app, job, "audio.aac"));

        // A write at offset 0 while the PC already holds 5000 bytes is refused with 409.
        HttpsURLConnection put = (HttpsURLConnection) new URL("https://localhost:" + Pc.port
                + "/jobs/" + job + "/files/audio.aac?offset=0").openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("X-Ear-Token", Pc.KEY);
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(new byte[10]);
        }
        assertEquals(409, put.getResponseCode());

        // Uploading the whole file sends only the rest, and the job then starts with a matching
        // checksum.
        Ear.upload(app, job, full);
        assertEquals(full.length(), Ear.sizeOnPc(app, job, "audio.aac"));
        Ear.start(app, job, full);
    }

    @Test
    public void checksumMismatchStartsOverOnTheNextPass() throws Exception {
        Pc.use(app);
        Notes.Note n = recorded("20260101-090000");
        File other = new File(app.getCacheDir(), "audio.aac");
        // Zeros of the same length: the size matches, so only the checksum tells the two copies
        // apart.
        Files.write(other.toPath(), new byte[(int) Notes.newAudio(app, n.id).length()]);
        String stale = Ear.create(app, "transcribe", "Groceries", null);
        Ear.upload(app, stale, other);
        n.earId = stale;
        Notes.save(app, n);
        try {
            Ear.start(app, stale, Notes.newAudio(app, n.id));
            fail("the PC took other bytes");
        } catch (Ear.HttpError e) {
            assertTrue(Ear.checksumMismatch(e));
        }

        // The first pass hits the mismatch, clears earId and leaves the text empty. The second
        // creates a new job and brings back a transcript.
        Send.pass(app);
        assertEquals("", Notes.load(app, n.id).earId);
        assertEquals("", Notes.load(app, n.id).text);
        Send.pass(app);
        n = Notes.load(app, n.id);
        assertNotEquals("", n.earId);
        assertNotEquals(stale, n.earId);
        assertFalse(n.text.isEmpty());
    }
}
