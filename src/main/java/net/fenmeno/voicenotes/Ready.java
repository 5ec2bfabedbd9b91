/*
 * Posts a notification saying a note's transcript is ready, titled with the note's title or "Voice
 * note" and showing up to 140 characters of its text on one line; tapping it opens MainActivity
 * with the note's id in the "note" extra. Any error is swallowed, so a failure simply shows
 * nothing.
 */
package net.fenmeno.voicenotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The "transcript ready" system notification; tapping it opens the
 *  note. */
final class Ready {

    private Ready() {
    }

    static final String CH = "ready";

    static void notify(Context c, Notes.Note n) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every call.
            nm.createNotificationChannel(new NotificationChannel(
                    CH, "Transcript ready", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(c, MainActivity.class)
                    .putExtra("note", n.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The id's hash as request code gives one PendingIntent per note, and
            // FLAG_UPDATE_CURRENT refreshes its extras on a repeat.
            PendingIntent pi = PendingIntent.getActivity(c, n.id.hashCode(),
                    open, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            String title = n.title.isEmpty() ? "Voice note" : n.title;
            // One line, cut to 140 characters.
            String snippet = n.text.replace('\n', ' ');
            if (snippet.length() > 140) {
                snippet = snippet.substring(0, 140) + "…";
            }
            Notification.Builder b = new Notification.Builder(c, CH)
                    .setSmallIcon(R.drawable.ic_mic)
                    .setContentTitle("Transcript ready: " + title)
                    .setContentText(snippet)
                    .setStyle(new Notification.BigTextStyle().bigText(snippet))
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            // Keyed by the note's id so a repeat updates in place.
            nm.notify(n.id.hashCode(), b.build());
        } catch (Exception ignored) {
        }
    }
}
