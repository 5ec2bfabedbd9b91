/*
 * Runs the recording screen: onCreate builds the layout in code, then begin either creates a new
 * note in state recording and starts RecordService, or reattaches to the note the service is
 * already recording. tick then polls every 150 ms, reading RecordService's static current,
 * startedAt, stopReason and amp() to update the clock, level bar and Meter warning, and to notice
 * a stop or failure. stop stores the title and label and stops the service; done shows the closing
 * state and finishes 1800 ms later. The saved flag ends polling and disables stop and marking.
 */
package net.fenmeno.voicenotes;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The recording screen: a big clock, a microphone level bar, a
 *  warning line, a stop button and a mark button. */
public class RecordActivity extends Activity {

    /**
     * Main-thread handler that runs tick and the delayed close; onDestroy clears both.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // Decides which level warning to show.
    private final Meter meter = new Meter();
    private TextView clock;
    private TextView hint;
    private View bar;
    private TextView warn;
    private TextView button;
    private LinearLayout root;
    /**
     * Id of the note being recorded; null until begin runs, for example while the permission
     * dialog is open.
     */
    private String id;
    /**
     * Set once the note is saved or discarded; tick then stops rescheduling, and stop and the mark
     * button do nothing.
     */
    private boolean saved;
    /**
     * True once the service has been seen running, so a null RecordService.current before the
     * service starts is not taken as a stop.
     */
    private boolean seen;
    private TextView state;
    private EditText title;
    private EditText label;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF1B1530);
        int p = dp(24);
        root.setPadding(p, p, p, p);

        state = new TextView(this);
        state.setText("Ready");
        state.setTextSize(18);
        state.setTextColor(0xFFFF8A8E);
        state.setTypeface(Typeface.DEFAULT_BOLD);
        state.setGravity(Gravity.CENTER);
        root.addView(state);

        clock = new TextView(this);
        clock.setTextSize(54);
        clock.setTextColor(0xFFFFFFFF);
        clock.setTypeface(Typeface.DEFAULT_BOLD);
        clock.setGravity(Gravity.CENTER);
        clock.setText("0:00");
        root.addView(clock);

        // The level bar: a full-width track with a bar inside it.
        LinearLayout track = new LinearLayout(this);
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(0x33FFFFFF);
        tb.setCornerRadius(dp(4));
        track.setBackground(tb);
        bar = new View(this);
        GradientDrawable mb = new GradientDrawable();
        mb.setColor(0xFF6EE7A0);
        mb.setCornerRadius(dp(4));
        bar.setBackground(mb);
        // The bar starts zero wide; tick sets its width on each poll.
        track.addView(bar, new LinearLayout.LayoutParams(
                0, dp(8)));
        track.setContentDescription("Microphone level");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(8));
        tlp.topMargin = dp(10);
        root.addView(track, tlp);

        // The warnings are shown and spoken as plain words.
        warn = new TextView(this);
        warn.setTextColor(0xFFFFC94D);
        warn.setGravity(Gravity.CENTER);
        warn.setTextSize(15);
        warn.setPadding(0, dp(8), 0, 0);
        root.addView(warn);

        hint = new TextView(this);
        hint.setText("It keeps going if the screen turns off.");
        hint.setTextColor(0xBBFFFFFF);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(8), 0, dp(24));
        root.addView(hint);

        button = new TextView(this);
        button.setText("■  Stop and save");
        button.setTextSize(20);
        button.setTextColor(0xFFFFFFFF);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("Stop recording and save the note");
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(0xFFE5484D);
        bb.setCornerRadius(dp(40));
        button.setBackground(bb);
        root.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(80)));

        // Marks: one tap stores the current offset in the note.
        TextView mark = new TextView(this);
        mark.setText("★  Mark this moment");
        mark.setTextSize(17);
        mark.setTextColor(0xFFFFE08A);
        mark.setTypeface(Typeface.DEFAULT_BOLD);
        mark.setGravity(Gravity.CENTER);
        GradientDrawable mbg = new GradientDrawable();
        mbg.setColor(0x33FFE08A);
        mbg.setCornerRadius(dp(30));
        mark.setBackground(mbg);
        mark.setContentDescription("Mark this moment");
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        mlp.topMargin = dp(12);
        root.addView(mark, mlp);
        // Ignored after saving, before an id exists, or when no recording is running.
        mark.setOnClickListener(v -> {
            if (saved || id == null || RecordService.current == null) {
                return;
            }
            // Offset from the service's recording start.
            long off = SystemClock.elapsedRealtime()
                    - RecordService.startedAt;
            // Load, append, save: the mark is written to the stored note straight away rather than
            // held until stop.
            Notes.Note n = Notes.load(this, id);
            if (n != null) {
                n.marks = Notes.addMark(n.marks, off);
                Notes.save(this, n);
                // The count is re-parsed from the stored list, so it includes marks made before a
                // reattach.
                int count = Notes.marks(n.marks).length;
                mark.setText("★  Marked " + Notes.dur(off)
                        + "  (" + count + ")");
                mark.performHapticFeedback(
                        HapticFeedbackConstants.CONFIRM);
                mark.announceForAccessibility("Marked");
            }
        });

        title = new EditText(this);
        title.setHint("Title (optional)");
        title.setTextColor(0xFFFFFFFF);
        title.setHintTextColor(0x88FFFFFF);
        title.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(20);
        root.addView(title, lp);

        label = new EditText(this);
        label.setHint("Label or project (optional)");
        label.setTextColor(0xFFFFFFFF);
        label.setHintTextColor(0x88FFFFFF);
        label.setSingleLine(true);
        // Remember the last label.
        label.setText(getSharedPreferences("rec", MODE_PRIVATE)
                .getString("label", ""));
        root.addView(label);

        button.setOnClickListener(v -> stop());
        setContentView(root);

        // Only RECORD_AUDIO decides whether to start; POST_NOTIFICATIONS is asked for in the same
        // dialog, but its answer is not checked.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            begin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // The result arrays are not read; the microphone permission is checked again directly, so
        // refusing only notifications does not close the screen.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            begin();
        } else {
            Toast.makeText(this, "Voice Notes needs the microphone",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void begin() {
        // A non-null RecordService.current means a recording is already running, so the screen
        // attaches to it instead of starting a second one.
        if (RecordService.current != null) {
            // Reopened while already recording.
            id = RecordService.current;
            // Already running, so a later null current means the service stopped.
            seen = true;
            // A take's title and label are shown again, so that stop() keeps them.
            Notes.Note n = Notes.load(this, id);
            if (n != null && !n.parent.isEmpty()) {
                title.setText(n.title);
                label.setText(n.label);
            }
            state.setText("●  Recording");
            tick();
            return;
        }
        Notes.Note n = new Notes.Note();
        // The id is local time to the second, year first, so reverse string order in Notes.all
        // lists newest first; it is also the directory name.
        n.id = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(new Date());
        n.created = System.currentTimeMillis();
        // While its state is recording, Notes.recover treats it as unfinished unless it is passed
        // as keep.
        n.state = "recording";
        // A take: a correction to another note at a given offset.
        String parent = getIntent().getStringExtra("parent");
        if (parent != null && !parent.isEmpty()) {
            n.parent = parent;
            n.atMs = getIntent().getLongExtra("atMs", -1);
            // A missing atMs of -1 is clamped to 0 only for the title; the stored atMs stays -1.
            n.title = "Correction at " + Notes.dur(Math.max(0, n.atMs));
            // Inherit the parent's label.
            Notes.Note p = Notes.load(this, parent);
            if (p != null) {
                n.label = p.label;
            }
            // Shown in the fields, so that stop() keeps them.
            title.setText(n.title);
            label.setText(n.label);
        }
        // Written before RecordService.start, so the mark button and stop can load the note.
        Notes.save(this, n);
        id = n.id;
        // Cleared first so a reason left over from an earlier recording is not read by tick as
        // this one's failure or stop.
        RecordService.stopReason = null;
        RecordService.start(this, id);
        state.setText("●  Recording");
        root.performHapticFeedback(
                HapticFeedbackConstants.CONFIRM);
        root.announceForAccessibility("Recording");
        tick();
    }

    private void tick() {
        if (saved) {
            return;
        }
        if (RecordService.current != null) {
            seen = true;
        }
        // The service could not open the microphone: discard the note.
        if ("failed".equals(RecordService.stopReason)) {
            saved = true;
            state.setText("Couldn't use the microphone");
            state.setTextColor(0xFFFFC94D);
            warn.setText("Another app may be using it. Nothing was recorded.");
            if (id != null) {
                Notes.delete(this, id);
            }
            button.setText("Close");
            button.setContentDescription("Close");
            button.setOnClickListener(v -> finish());
            root.announceForAccessibility("Couldn't use the microphone");
            return;
        }
        // The service stopped on its own (storage full, mic error or
        // a normal stop).
        if (RecordService.current == null && id != null && seen) {
            String msg;
            if ("storage".equals(RecordService.stopReason)) {
                msg = "Stopped: phone storage nearly full. Saved.";
            } else if ("error".equals(RecordService.stopReason)) {
                msg = "The microphone stopped. What was recorded is saved.";
            } else {
                msg = "Saved ✓";
            }
            done(msg);
            return;
        }
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes,
        // matching how startedAt is compared.
        long ms = RecordService.current == null ? 0
                : SystemClock.elapsedRealtime()
                        - RecordService.startedAt;
        clock.setText(Notes.dur(ms));
        int amp = RecordService.amp();
        // Bar width is the track width times the log-scaled level.
        ((LinearLayout.LayoutParams) bar.getLayoutParams()).weight = 0;
        bar.getLayoutParams().width = (int) (
                ((View) bar.getParent()).getWidth() * Meter.level(amp));
        bar.requestLayout();
        // Meter is fed only while the service runs, with the increasing monotonic times its feed
        // method requires.
        String msg = RecordService.current == null ? ""
                : meter.feed(SystemClock.elapsedRealtime(), amp);
        // Only a change of text updates the view and is announced, so a warning that stays up is
        // not spoken again every 150 ms.
        if (!msg.equals(warn.getText().toString())) {
            warn.setText(msg);
            if (!msg.isEmpty()) {
                warn.announceForAccessibility(msg);
            }
        }
        // Reschedules itself; the chain ends at the next call after saved is set.
        ui.postDelayed(this::tick, 150);
    }

    private void done(String message) {
        // Setting saved here stops tick and makes stop a no-op.
        saved = true;
        state.setText(message);
        state.setTextColor(0xFF6EE7A0);
        warn.setText("It goes to your PC to be written out.");
        hint.setVisibility(View.GONE);
        bar.setVisibility(View.INVISIBLE);
        button.setText("Close");
        button.setContentDescription("Close");
        // The button now just closes the screen.
        button.setOnClickListener(v -> finish());
        root.performHapticFeedback(
                HapticFeedbackConstants.CONFIRM);
        root.announceForAccessibility(message);
        // Close on its own shortly after.
        ui.postDelayed(() -> {
            // Skips a second finish when the screen is already closing.
            if (!isFinishing()) {
                finish();
            }
        }, 1800);
    }

    private void stop() {
        if (saved) {
            return;
        }
        String tt = title.getText().toString().trim();
        String ll = label.getText().toString().trim();
        // The label is remembered even when empty, so clearing it also clears the next screen's
        // default.
        getSharedPreferences("rec", MODE_PRIVATE)
                .edit().putString("label", ll).apply();
        // Store the title and label on the note.
        if (id != null) {
            // Title and label are written to the note before the service is told to stop.
            Notes.Note n = Notes.load(this, id);
            if (n != null) {
                n.title = tt;
                n.label = ll;
                Notes.save(this, n);
            }
        }
        state.setText("Saving…");
        RecordService.stop(this);
        // done runs right away; it does not wait for the service to finish stopping.
        done("Saved ✓");
    }

    @Override
    protected void onDestroy() {
        // Drops pending ticks and the delayed close so neither runs on a destroyed activity.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Converts density-independent pixels to whole pixels: dp(24) is 72 at density 3.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
