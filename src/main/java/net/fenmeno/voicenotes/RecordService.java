/*
 * Records the microphone for one note at a time as a foreground service, writing AAC into that
 * note's audio file. The static fields are shared state: RecordActivity reads current, startedAt,
 * amp() and stopReason, and MainActivity passes current to recovery. A recording ends through stop
 * (via onDestroy), a full-storage limit or a recorder error. Every path goes through end(), which
 * marks the note recorded with its elapsed length and starts a sending pass.
 */
package net.fenmeno.voicenotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;

/** Records a note's audio (AAC) in the foreground, so it goes on
 *  with the screen off.  RecordActivity reads the static state. */
public class RecordService extends Service {

    /** The note being recorded, null when none. */
    static volatile String current;
    /** SystemClock.elapsedRealtime() when recording began. */
    static volatile long startedAt;
    /** Why recording ended on its own: "failed" (never started), "storage" or "error". */
    static volatile String stopReason;
    /**
     * Set only after start succeeds and cleared first in end(), so a non-null value means a
     * recorder that is running.
     */
    static volatile MediaRecorder rec;

    static final String CH = "recording";

    static void start(Context c, String id) {
        c.startForegroundService(new Intent(c, RecordService.class).putExtra("id", id));
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, RecordService.class));
    }

    /** The loudest reading since the last call, 0 when not recording. */
    static int amp() {
        // Read once, so end() clearing rec cannot null it between the check and the call. A
        // recorder that is already stopping may throw, which reads as silence.
        MediaRecorder r = rec;
        try {
            return r == null ? 0 : r.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A foreground start must reach startForeground whatever follows.
        startForeground(1, notification());
        String id = i == null ? null : i.getStringExtra("id");
        // A missing intent or id, or a recorder already running, leaves the recording as it is.
        // The test that reopens RecordActivity expects no second service start.
        if (id == null || rec != null) {
            return START_NOT_STICKY;
        }
        File f = Notes.newAudio(this, id);
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Shared with Text.estimateMs, which turns a file size back into a length at the same
            // rate.
            r.setAudioEncodingBitRate(Text.BIT_RATE);
            r.setAudioSamplingRate(44100);
            f.getParentFile().mkdirs();
            r.setOutputFile(f.getPath());
            // Stops while 50 MB of storage are still free.
            r.setMaxFileSize(Math.max(1, f.getParentFile().getUsableSpace() - 50_000_000L));
            r.setOnInfoListener((m, what, extra) -> {
                // Reaching the size limit ends the recording as "storage". The test shows the
                // screen saying storage is nearly full and the note kept as recorded.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    end("storage");
                }
            });
            r.setOnErrorListener((m, what, extra) -> end("error"));
            r.prepare();
            r.start();
        } catch (Exception e) {
            // Any failure in setup or start releases the recorder, records "failed" and stops the
            // service, and current stays null. The busy-microphone test expects no note left
            // afterwards.
            r.release();
            stopReason = "failed";
            stopSelf();
            return START_NOT_STICKY;
        }
        // startedAt is written before rec and current, so a reader that sees current also sees the
        // start time.
        startedAt = SystemClock.elapsedRealtime();
        rec = r;
        current = id;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends the recording with no reason, so a normal stop leaves
        // stopReason untouched.
        end(null);
        super.onDestroy();
    }

    /** Ends the recording: the note on disk (with the screen's title,
     *  label and marks) becomes "recorded" with its length. */
    private synchronized void end(String reason) {
        // synchronized, with rec cleared first, makes the work run once. A listener and onDestroy
        // can both call end(), and the second call finds rec null and returns.
        MediaRecorder r = rec;
        if (r == null) {
            return;
        }
        rec = null;
        try {
            // stop() throws when nothing was recorded; release still runs after it.
            r.stop();
        } catch (RuntimeException ignored) {
            // Nothing was written yet.
        }
        r.release();
        if (reason != null) {
            stopReason = reason;
        }
        // The note is reloaded, so the title, label and marks RecordActivity saved meanwhile are
        // kept. ms is elapsed time: started at 10,000 and ended at 16,500 gives 6500.
        Notes.Note n = Notes.load(this, current);
        if (n != null) {
            n.state = "recorded";
            n.ms = SystemClock.elapsedRealtime() - startedAt;
            Notes.save(this, n);
        }
        // Cleared only after the save, so a reader that sees current null finds the note already
        // recorded.
        current = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // Starts a pass, so the new audio goes to the PC without waiting for the app to reopen.
        Send.run(this);
    }

    private Notification notification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on every start; the same id keeps the same channel.
        nm.createNotificationChannel(new NotificationChannel(
                CH, "Recording", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification reopens RecordActivity, which attaches to the running
        // recording.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, RecordActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_mic)
                .setContentTitle("Recording a voice note")
                .setContentText("Tap to go back to it")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }
}
