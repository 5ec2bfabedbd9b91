package net.fenmeno.voicenotes;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a screen as a person would: its visible texts, in layout order. */
final class Views {

    private Views() {
    }

    /** Every visible text (or an empty field's hint), one a line. */
    static String text(Activity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null) {
                b.append(s).append('\n');
            }
        }
        return b.toString();
    }

    /** The visible view whose text (or hint) starts with {@code s}. */
    static TextView find(Activity a, String s) {
        for (TextView t : all(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (t.getText().toString().startsWith(s) || String.valueOf(t.getHint()).startsWith(s)) {
                return t;
            }
        }
        throw new AssertionError("no \"" + s + "\" on the screen:\n" + text(a));
    }

    private static List<TextView> all(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
