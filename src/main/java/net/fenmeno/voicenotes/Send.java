/*
 * Moves recordings to the PC and their transcripts back, on a background thread. run() keeps at
 * most one pass going, and calls made during a pass collapse into a single follow-up pass. A pass
 * picks notes without text that are not recording and have audio. It then checks that the PC is
 * configured, that the device is under no pressure and that the PC answering is the paired one.
 * Each note then gets a job (created once), an upload, a start, polling, and its transcript saved.
 * The saved earId lets a later pass resume a job instead of redoing it.
 */
package net.fenmeno.voicenotes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Sends each recording without a transcript to the PC and brings
 *  the transcript back.  One pass at a time, on its own thread. */
final class Send {

    private Send() {
    }

    static final String T = "Send";
    /** How often the PC's job is asked about, and how many times before it is left for later. */
    static final long POLL_MS = 3000;
    static final int POLLS = 100;

    /**
     * running and again are guarded by the class lock. running stays true from run() until more()
     * finds no pending request.
     */
    private static boolean running;
    private static boolean again;
    /** Told on the main thread when a transcript has come back. */
    static volatile Runnable done;

    /** Starts a pass, or another one after the pass that is running. */
    static synchronized void run(Context c) {
        // Three calls during one pass set again three times and give one further pass, not three.
        if (running) {
            again = true;
            return;
        }
        running = true;
        // The application context is kept, so the thread holds no activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            do {
                synchronized (Send.class) {
                    // again is cleared before the pass, so a request that arrives during it is
                    // served by the loop.
                    again = false;
                }
                pass(app);
            } while (more());
        }, T).start();
    }

    private static synchronized boolean more() {
        // Clears running in the same locked step that finds no request, so any later run() starts
        // a new thread.
        running = again;
        return again;
    }

    static void pass(Context c) {
        List<Notes.Note> todo = new ArrayList<>();
        for (Notes.Note n : Notes.all(c)) {
            // A note is skipped while it is still recording or has no audio file yet.
            if (n.text.isEmpty() && !n.state.equals("recording")
                    && Notes.audio(c, n.id).exists()) {
                todo.add(n);
            }
        }
        if (todo.isEmpty()) {
            return;
        }
        if (!Ear.configured(c)) {
            Log.i(T, "no PC set up");
            return;
        }
        // A non-empty reason means waiting; it is logged and the pass ends.
        String why = Pressure.why(c, Pressure.Level.NORMAL);
        if (!why.isEmpty()) {
            Log.i(T, "waiting: " + why);
            return;
        }
        try {
            // Nothing goes to a PC other than the paired one. An unreachable PC ends the pass for
            // every note.
            if (!Ear.samePc(c)) {
                Log.w(T, "another PC answered: " + Ear.other(c));
                return;
            }
        } catch (Exception e) {
            Log.w(T, "PC not reached", e);
            return;
        }
        for (Notes.Note n : todo) {
            try {
                // One note's failure is logged, and the remaining notes still go.
                one(c, n);
            } catch (Exception e) {
                Log.w(T, "note " + n.id, e);
            }
        }
    }

    private static void one(Context c, Notes.Note n) throws Exception {
        File a = Notes.audio(c, n.id);
        // A job is created once and its id saved straight away, so a later pass reuses the same
        // job.
        if (n.earId.isEmpty()) {
            n.earId = Ear.create(c, "transcribe", n.title.isEmpty() ? n.id : n.title,
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                            .format(new Date(n.created)));
            keep(c, n.id, n.earId, null);
        }
        // The upload resumes from what the PC already holds, as the resume test shows.
        Ear.upload(c, n.earId, a);
        try {
            Ear.start(c, n.earId, a);
        } catch (Ear.HttpError e) {
            if (Ear.checksumMismatch(e)) {
                // The PC's copy is not this audio: the next pass starts over.
                keep(c, n.id, "", null);
            }
            throw e;
        }
        // Reads the job up to POLLS + 1 times with POLL_MS between reads: 101 reads and 100
        // sleeps, about 300 seconds. done breaks out and failed throws.
        for (int i = 0; ; i++) {
            JSONObject job = Ear.item(c, n.earId);
            String state = job.optString("state");
            if (state.equals("done")) {
                break;
            }
            if (state.equals("failed")) {
                throw new Exception("PC job failed: " + job.optString("error"));
            }
            if (i >= POLLS) {
                // Still running: a later pass picks it up by its earId.
                return;
            }
            Thread.sleep(POLL_MS);
        }
        // keep reloads the note, so edits saved while polling survive. A note deleted meanwhile
        // gives null, and then no notice is posted.
        Notes.Note m = keep(c, n.id, n.earId, Ear.text(c, n.earId, "text.md"));
        if (m != null) {
            Ready.notify(c, m);
            // done is read once, so clearing it on pause cannot null it between the check and the
            // post.
            Runnable d = done;
            if (d != null) {
                new Handler(Looper.getMainLooper()).post(d);
            }
        }
    }

    /** Saves earId (and the text, when given) on the note as it is on disk now. */
    private static Notes.Note keep(Context c, String id, String earId, String text) {
        Notes.Note n = Notes.load(c, id);
        if (n != null) {
            n.earId = earId;
            if (text != null) {
                n.text = text;
            }
            Notes.save(c, n);
        }
        return n;
    }
}
