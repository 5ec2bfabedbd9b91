/*
 * Drives one screen that switches between three views, each rebuilt from disk whenever show()
 * runs: the notes list, one note with its transcript and correction buttons, and the PC settings.
 * The fields note and pc pick the view, and pc wins when both are set. Back steps from a note or
 * from the settings to the list before it leaves the app. On creation the activity recovers
 * interrupted recordings and starts a sending pass. While resumed it gives Send a callback, so a
 * returned transcript redraws the screen, and it clears that callback on pause.
 */
package net.fenmeno.voicenotes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

/** The notes list, a note with its transcript, and the PC settings. */
public class MainActivity extends Activity {

    /** The note shown, null for the list. */
    private String note;
    /** The PC settings are shown. */
    private boolean pc;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Notes left "recording" by a process that died.
        int n = Notes.recover(this, RecordService.current);
        if (n > 0) {
            Toast.makeText(this, "Recovered " + n + " interrupted recording"
                    + (n == 1 ? "" : "s"), Toast.LENGTH_LONG).show();
        }
        // A pass starts at every creation, so recordings still waiting for a transcript are tried
        // again. If a pass is already running, Send.run folds this call into one follow-up pass.
        Send.run(this);
        // A note id in the launching intent opens that note at once. Without one, note stays null
        // and the list is shown.
        note = getIntent().getStringExtra("note");
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent keeps getIntent current. An intent without a note id leaves the view as it is.
        setIntent(i);
        if (i.getStringExtra("note") != null) {
            note = i.getStringExtra("note");
            // Opening a note must leave the settings, because show() checks pc before note.
            pc = false;
            show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws only outside the settings, so an arriving transcript does not wipe what is being
        // typed into the address and key fields. Send posts this on the main thread.
        Send.done = () -> {
            if (!pc) {
                show();
            }
        };
        // Every resume rebuilds from disk, which picks up notes and takes saved while
        // RecordActivity was in front.
        show();
    }

    @Override
    protected void onPause() {
        // Cleared so that a pass finishing while the activity is paused finds no callback to post.
        Send.done = null;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the list. From a note or the settings it returns to
        // the list.
        if (note == null && !pc) {
            super.onBackPressed();
            return;
        }
        note = null;
        pc = false;
        show();
    }

    private void show() {
        // A note id that no longer loads falls through to the list while note keeps its id. The
        // settings flag is checked first, so it wins over a shown note.
        Notes.Note n = note == null ? null : Notes.load(this, note);
        if (pc) {
            settings();
        } else if (n != null) {
            note(n);
        } else {
            list();
        }
    }

    private void list() {
        setTitle("Voice Notes");
        LinearLayout l = column();
        l.addView(button("●  Record", v -> startActivity(new Intent(this, RecordActivity.class))));
        boolean any = false;
        for (Notes.Note n : Notes.all(this)) {
            // Takes are shown inside their parent.
            if (!n.parent.isEmpty()) {
                continue;
            }
            any = true;
            // Each row is one TextView: the bold title, then a line with label, date and length,
            // then an Interrupted tag and whether the transcript is back.
            TextView row = text(title(n), 18, true);
            row.append("\n" + about(n) + "\n"
                    + (n.state.equals("interrupted") ? "Interrupted  ·  " : "")
                    + (n.text.isEmpty() ? "Waiting for the transcript" : "Transcript ready"));
            row.setPadding(0, dp(12), 0, dp(12));
            row.setOnClickListener(v -> {
                // The row captures the note's id. A tap sets it and redraws, the same path
                // onNewIntent takes.
                note = n.id;
                show();
            });
            l.addView(row);
        }
        // any counts only top-level notes, so a list holding only takes still shows the empty
        // message.
        if (!any) {
            l.addView(text("No notes yet. Tap Record to make one.", 16, false));
        }
        l.addView(button("PC settings", v -> {
            pc = true;
            show();
        }));
        setContentView(scroll(l));
    }

    private void note(Notes.Note n) {
        setTitle(title(n));
        LinearLayout l = column();
        l.addView(text(title(n), 22, true));
        l.addView(text(about(n), 15, false));
        // -1 asks for a take at the start. Each mark below passes its own position in
        // milliseconds: marks "5000,40000" give buttons at 0:05 and 0:40.
        l.addView(button("✎  Correct from the start", v -> correct(n.id, -1)));
        for (long m : Notes.marks(n.marks)) {
            l.addView(button("★  " + Notes.dur(m) + "  ·  Correct here", v -> correct(n.id, m)));
        }
        // With no transcript the note says it is pending. Otherwise body strips the title line,
        // and withTakes is given the result, the note's length and this note's takes.
        l.addView(text(n.text.isEmpty()
                ? "No transcript yet: it comes back from your PC."
                : Notes.withTakes(Notes.body(n.text), n.ms, Notes.takes(this, n.id)), 16, false));
        setContentView(scroll(l));
    }

    /** Records a correction (a take) to note {@code id} at {@code atMs}, -1 for the start. */
    private void correct(String id, long atMs) {
        // RecordActivity reads parent and atMs. The tests show the take saved with that parent and
        // position.
        startActivity(new Intent(this, RecordActivity.class)
                .putExtra("parent", id).putExtra("atMs", atMs));
    }

    private void settings() {
        setTitle("PC settings");
        LinearLayout l = column();
        l.addView(text("The PC that writes your notes out", 18, true));
        EditText server = new EditText(this);
        server.setHint("Address, like https://my-pc:8443");
        server.setSingleLine(true);
        // The fields start from the stored values, and nothing is written until Save and check.
        server.setText(Ear.base(this));
        l.addView(server);
        EditText key = new EditText(this);
        key.setHint("Key");
        key.setSingleLine(true);
        key.setText(Ear.key(this));
        l.addView(key);
        TextView status = text("", 15, false);
        Button pair = button("Pair with this PC", v -> {
            // Adopts the id of the PC that answered last, then rebuilds the whole settings view.
            // The rebuild hides this button again and checks again.
            Ear.pair(this, Ear.other(this));
            settings();
        });
        l.addView(button("Save and check", v -> {
            // Both values are trimmed. apply updates the preferences in memory at once, so the
            // check right after already sees them.
            Ear.sp(this).edit()
                    .putString("server", server.getText().toString().trim())
                    .putString("key", key.getText().toString().trim()).apply();
            check(status, pair);
        }));
        l.addView(status);
        l.addView(pair);
        // Stays hidden until a check finds another PC answering.
        pair.setVisibility(View.GONE);
        setContentView(scroll(l));
        // Opening the settings checks straight away when an address and key are already stored.
        if (Ear.configured(this)) {
            check(status, pair);
        }
    }

    /** Asks the PC who it is, off the main thread, and says what it found. */
    private void check(TextView status, Button pair) {
        pair.setVisibility(View.GONE);
        if (!Ear.configured(this)) {
            status.setText("Sending is off: the address must start with https:// and a key is needed.");
            return;
        }
        status.setText("Checking…");
        // The network call runs on a new thread. The results are copied into final locals for the
        // UI lambda. same starts true, so an unreachable PC does not show the pair button.
        new Thread(() -> {
            String s;
            boolean same = true;
            try {
                same = Ear.samePc(this);
                s = same ? "Connected: paired with PC " + Ear.paired(this)
                        : "Another PC answered (" + Ear.other(this) + ", not "
                                + Ear.paired(this) + "). Nothing is sent to it unless you pair.";
            } catch (Exception e) {
                s = "Couldn't reach the PC: " + e.getMessage();
            }
            String msg = s;
            boolean other = !same;
            runOnUiThread(() -> {
                status.setText(msg);
                pair.setVisibility(other ? View.VISIBLE : View.GONE);
            });
            // Only a confirmed match with the paired PC starts a pass, so fixing the address or
            // key sends waiting notes at once.
            if (same) {
                Send.run(this);
            }
        }).start();
    }

    private static String title(Notes.Note n) {
        // An empty title reads "Voice note", which is how untitled notes appear in the list and
        // the tests.
        return n.title.isEmpty() ? "Voice note" : n.title;
    }

    /** Label, date and length. */
    private static String about(Notes.Note n) {
        // An empty label drops its separator. A note labelled home that lasts 60000 ms reads "home
        // ·  " then the date, then "  ·  1:00".
        return (n.label.isEmpty() ? "" : n.label + "  ·  ")
                + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new Date(n.created))
                + "  ·  " + Notes.dur(n.ms);
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        l.setPadding(p, p, p, p);
        return l;
    }

    private ScrollView scroll(View v) {
        ScrollView s = new ScrollView(this);
        s.addView(v);
        return s;
    }

    private TextView text(String s, int size, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }

    private Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        return b;
    }

    private int dp(float v) {
        // Converts density-independent pixels to pixels, rounded: 16 at density 2.0 gives 32.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
