/*
 * Stores each voice note as a directory under the app's files/notes folder, holding note.json for
 * the metadata and text.md for the transcript, and reads it back into a Note. save and load are
 * both synchronized on the class, so one thread's save and another's load cannot interleave, and
 * write replaces each file through a temporary copy. all lists the directories in reverse name
 * order and loads each one; takes and recover build on it. marks and addMark keep the mark list as
 * a comma-separated string, and withTakes merges correction takes into a parent's paragraphs.
 */
package net.fenmeno.voicenotes;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Voice notes on disk.  A note is a directory:
 *    files/notes/<id>/note.json  (metadata)
 *    files/notes/<id>/text.md    (the transcript text)
 *    files/notes/<id>/audio.aac  (or audio.m4a) */
final class Notes {

    private Notes() {
    }

    /**
     * Mutable record that save copies field for field into note.json and load reads back; id is
     * not stored in the JSON but comes from the directory name.
     */
    static final class Note {
        String id;
        String title = "";
        String label = "";     // project
        String earId = "";
        String state = "recorded";   // recording | recorded | interrupted
        String text = "";
        long created;
        long ms;               // duration
        boolean edited;
        // CSV of marked offsets (ms from recording start).
        String marks = "";
        // For a take: the note it corrects and the offset in it.
        String parent = "";
        /**
         * -1 means no offset; load also falls back to -1 when the key is missing.
         */
        long atMs = -1;
    }

    // Marks are a CSV of offsets in ms.
    static long[] marks(String csv) {
        if (csv == null || csv.isEmpty()) {
            return new long[0];
        }
        String[] parts = csv.split(",");
        long[] out = new long[parts.length];
        // n counts only the parts that parsed, so "100, x,250" yields [100, 250]: blanks and
        // non-numbers are dropped rather than failing the whole list.
        int n = 0;
        for (String p : parts) {
            try {
                out[n] = Long.parseLong(p.trim());
                n++;
            } catch (NumberFormatException ignored) {
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Appends one offset, clamped at zero: addMark("100", 250) gives "100,250" and addMark("", -5)
     * gives "0".
     */
    static String addMark(String csv, long ms) {
        return (csv == null || csv.isEmpty() ? "" : csv + ",")
                + Math.max(0, ms);
    }

    /**
     * Creates the notes folder on every call so callers never see it missing; dir, by contrast,
     * does not create the note's own folder.
     */
    static File root(Context c) {
        File d = new File(c.getFilesDir(), "notes");
        d.mkdirs();
        return d;
    }

    static File dir(Context c, String id) {
        return new File(root(c), id);
    }

    static File newAudio(Context c, String id) {
        return new File(dir(c, id), "audio.aac");
    }

    /**
     * Prefers audio.aac when it exists; otherwise returns the audio.m4a path whether or not that
     * file exists, so callers still check exists().
     */
    static File audio(Context c, String id) {
        File a = newAudio(c, id);
        return a.exists() ? a : new File(dir(c, id), "audio.m4a");
    }

    /** Synchronised so saves from different threads do not interleave. */
    static synchronized void save(Context c, Note n) {
        // Any JSON or disk failure is swallowed, so the caller gets no sign that the note was not
        // written.
        try {
            File d = dir(c, n.id);
            d.mkdirs();
            JSONObject o = new JSONObject()
                    .put("title", n.title)
                    .put("label", n.label)
                    .put("earId", n.earId)
                    .put("state", n.state)
                    .put("created", n.created)
                    .put("ms", n.ms)
                    .put("edited", n.edited)
                    .put("marks", n.marks)
                    .put("parent", n.parent)
                    .put("atMs", n.atMs);
            write(new File(d, "note.json"), o.toString());
            write(new File(d, "text.md"), n.text);
        } catch (Exception ignored) {
        }
    }

    // Written to a temp file first, then renamed over the target.
    private static void write(File f, String text) throws Exception {
        // The full text goes to name.tmp first, so the target is only ever replaced by a
        // completely written file.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream s = new FileOutputStream(tmp)) {
            s.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // If renaming over an existing file does not succeed, the old file is removed and the
        // rename is tried once more.
        if (!tmp.renameTo(f)) {
            f.delete();
            tmp.renameTo(f);
        }
    }

    static synchronized Note load(Context c, String id) {
        // Returns null on any failure, such as a missing note.json, which all() uses to skip
        // directories it cannot read as notes.
        try {
            JSONObject o = new JSONObject(new String(
                    Files.readAllBytes(
                            new File(dir(c, id), "note.json").toPath()),
                    StandardCharsets.UTF_8));
            Note n = new Note();
            n.id = id;
            n.title = o.optString("title");
            n.label = o.optString("label");
            n.earId = o.optString("earId");
            n.state = o.optString("state");
            n.created = o.optLong("created");
            n.ms = o.optLong("ms");
            n.edited = o.optBoolean("edited");
            // Missing keys fall back to empty strings and -1, so notes saved without marks or a
            // parent still load.
            n.marks = o.optString("marks", "");
            n.parent = o.optString("parent", "");
            n.atMs = o.optLong("atMs", -1);
            File t = new File(dir(c, id), "text.md");
            // A note without text.md keeps the empty default text.
            if (t.exists()) {
                n.text = new String(Files.readAllBytes(t.toPath()),
                        StandardCharsets.UTF_8);
            }
            return n;
        } catch (Exception e) {
            return null;
        }
    }

    /** A note's takes, oldest first. */
    static List<Note> takes(Context c, String parentId) {
        List<Note> out = new ArrayList<>();
        // all() yields notes in reverse id order; inserting each match at index 0 reverses that
        // again, giving ascending id order.
        for (Note n : all(c)) {
            if (parentId.equals(n.parent)) {
                out.add(0, n);
            }
        }
        return out;
    }

    /** The body's paragraphs, each take's text appended to the
     *  paragraph at its proportional offset in the parent. */
    static String withTakes(String body, long parentMs, List<Note> takes) {
        // Paragraphs split on a blank line that may hold spaces; a body made only of such
        // separators gives no paragraphs.
        String[] paras = body.split("\n *\n");
        List<StringBuilder> out = new ArrayList<>();
        for (String p : paras) {
            out.add(new StringBuilder(p.trim()));
        }
        for (Note t : takes) {
            String edit = t.text.trim();
            if (edit.isEmpty()) {
                continue;
            }
            int at;
            // Without a usable parent length every correction goes to the last paragraph.
            if (parentMs <= 0 || out.isEmpty()) {
                at = out.size() - 1;
            } else {
                // The offset is scaled to a paragraph index: with 4 paragraphs, a 60000 ms parent
                // and atMs 30000, 30000 * 4 / 60000 = 2, the third paragraph; negative offsets
                // clamp to the first, overshoots to the last.
                at = (int) Math.min(out.size() - 1,
                        Math.max(0L, t.atMs * out.size() / parentMs));
            }
            // Reached only when there are no paragraphs at all: an empty one is created to hold
            // the correction.
            if (at < 0) {
                out.add(new StringBuilder());
                at = 0;
            }
            out.get(at).append("\n✎ Correction (").append(dur(Math.max(0, t.atMs)))
                    .append("): ").append(edit);
        }
        StringBuilder res = new StringBuilder();
        for (StringBuilder p : out) {
            if (res.length() > 0) {
                res.append("\n\n");
            }
            res.append(p);
        }
        return res.toString();
    }

    /** Newest first. */
    static List<Note> all(Context c) {
        List<Note> out = new ArrayList<>();
        String[] ids = root(c).list();
        if (ids == null) {
            return out;
        }
        // Ids are timestamps formatted so that string order is time order, so reverse sorting puts
        // the newest note first.
        Arrays.sort(ids, Collections.reverseOrder());
        for (String id : ids) {
            Note n = load(c, id);
            if (n != null) {
                out.add(n);
            }
        }
        return out;
    }

    /** Notes still "recording" other than {@code keep}: those with
     *  more than 4 KB of audio become "interrupted", the rest are
     *  deleted.  Returns the number recovered. */
    static int recover(Context c, String keep) {
        int n = 0;
        for (Note note : all(c)) {
            // The note named by keep is left alone; every other note still in state recording is
            // either repaired or removed.
            if (note.state.equals("recording") && !note.id.equals(keep)) {
                File a = audio(c, note.id);
                // Audio of 4096 bytes or less, or no audio file, gets the whole note deleted
                // instead of marked interrupted.
                if (a.exists() && a.length() > 4096) {
                    note.state = "interrupted";
                    note.ms = Text.estimateMs(a.length());
                    save(c, note);
                    n++;
                } else {
                    delete(c, note.id);
                }
            }
        }
        return n;
    }

    /**
     * Deletes each entry directly inside the note's directory, then the directory itself; failures
     * are not reported.
     */
    static void delete(Context c, String id) {
        File d = dir(c, id);
        File[] fs = d.listFiles();
        if (fs != null) {
            for (File f : fs) {
                f.delete();
            }
        }
        d.delete();
    }

    static String body(String text) {
        return Text.body(text);
    }

    static String dur(long ms) {
        return Text.dur(ms);
    }
}
