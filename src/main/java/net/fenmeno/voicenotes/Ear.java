/*
 * Talks to a PC server whose base URL and token live in the private "ear" preferences, sending the
 * token as the X-Ear-Token header on every request. Each request is built by open, call optionally
 * writes a JSON body, and read returns the response text or throws HttpError for codes of 400 and
 * above. On top of that sit the job calls: create a job, upload its audio resumably, start it with
 * an optional SHA-256 checksum, and fetch outputs by name. samePc compares the id reported by
 * /health with the remembered paired id and records any different id under "otherServer".
 */
package net.fenmeno.voicenotes;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class Ear {

    private Ear() {}

    /**
     * Going through the application context means the same preferences file is used whichever
     * context a caller passes.
     */
    static SharedPreferences sp(Context context) {
        return context.getApplicationContext().getSharedPreferences("ear", Context.MODE_PRIVATE);
    }

    static String base(Context context) {
        String value = sp(context).getString("server", "").trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    static String key(Context context) {
        return sp(context).getString("key", "").trim();
    }

    static boolean configured(Context context) {
        // An empty or unset server fails the prefix test, so both values must be filled in before
        // this returns true.
        return base(context).startsWith("https://") && !key(context).isEmpty();
    }

    private static HttpURLConnection open(Context context, String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base(context) + path).openConnection();
        connection.setRequestMethod(method);
        // Connecting may take up to 10 seconds and each read may wait up to 60 seconds before
        // timing out.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("X-Ear-Token", key(context));
        return connection;
    }

    // An answer of 400 or above becomes an exception carrying the PC's own words.

    private static String read(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        // The error stream can be null, which is why the body falls back to an empty string.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (stream != null) {
            try (stream) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                body = buffer.toString("UTF-8");
            }
        }
        if (code >= 400) {
            try {
                // A JSON body with an "error" field is reduced to that text; a body that is not
                // JSON stays as it is.
                body = new JSONObject(body).optString("error", body);
            } catch (Exception ignored) {}
            throw new HttpError(code, body);
        }
        return body;
    }

    static String call(Context context, String method, String path, JSONObject payload) throws Exception {
        HttpURLConnection connection = open(context, method, path);
        try {
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // A fixed length sends Content-Length up front instead of buffering or chunking
                // the body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            return read(connection);
        } finally {
            // Runs even when read throws HttpError, so a failed request still releases its
            // connection.
            connection.disconnect();
        }
    }

    static JSONObject health(Context context) throws Exception {
        return new JSONObject(call(context, "GET", "/health", null));
    }

    static String paired(Context context) {
        return sp(context).getString("pairedServer", "");
    }

    /**
     * Pairing also clears any recorded other server; a null id is stored as empty, which counts as
     * unpaired.
     */
    static void pair(Context context, String id) {
        sp(context).edit()
                .putString("pairedServer", id == null ? "" : id)
                .remove("otherServer")
                .apply();
    }

    static String other(Context context) {
        return sp(context).getString("otherServer", "");
    }

    // False means the PC reports a different server id than the paired one.

    static boolean samePc(Context context) throws Exception {
        String here = health(context).optString("server", "");
        // A PC that reports no id cannot be told apart, so it is accepted as the same one.
        if (here.isEmpty()) return true;
        String known = paired(context);
        if (known.isEmpty()) {
            // On first contact the reported id becomes the paired one.
            pair(context, here);
            return true;
        }
        if (known.equals(here)) {
            if (!other(context).isEmpty()) {
                sp(context).edit().remove("otherServer").apply();
            }
            return true;
        }
        // The paired id is kept unchanged; only the differing id is remembered for the caller to
        // show or act on.
        sp(context).edit().putString("otherServer", here).apply();
        return false;
    }

    static JSONObject item(Context context, String id) throws Exception {
        return new JSONObject(call(context, "GET", "/jobs/" + id, null));
    }

    static String create(Context context, String kind, String name, String recordedAt) throws Exception {
        JSONObject payload = new JSONObject().put("kind", kind).put("name", name);
        // The recording time is sent under the "url" key.
        if (recordedAt != null) payload.put("url", recordedAt);
        return new JSONObject(call(context, "POST", "/jobs", payload)).getString("id");
    }

    static void start(Context context, String id) throws Exception {
        call(context, "POST", "/jobs/" + id + "/start", new JSONObject());
    }

    // Sent with the audio's checksum when the file exists.
    static void start(Context context, String id, File audio) throws Exception {
        if (audio == null || !audio.exists()) {
            start(context, id);
            return;
        }
        // The checksum is keyed by the file's name, so the PC can check the upload stored under
        // that name.
        call(context, "POST", "/jobs/" + id + "/start",
                new JSONObject().put("sha256", new JSONObject().put(audio.getName(), sha256(audio))));
    }

    // A 409 that mentions the checksum means the PC's copy does not match the local file.
    static boolean checksumMismatch(HttpError error) {
        // The message always carries the "PC answered" prefix from HttpError, so this searches the
        // PC's text plus that prefix.
        return error.code == 409 && String.valueOf(error.getMessage()).contains("checksum");
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // Resumable: starts from what the PC already holds and sends the rest in 2 MiB chunks.

    static void upload(Context context, String id, File file) throws Exception {
        // If the PC already holds at least the local size, the loop below never runs.
        long offset = sizeOnPc(context, id, file.getName());
        long size = file.length();
        RandomAccessFile source = new RandomAccessFile(file, "r");
        try {
            byte[] buffer = new byte[2 * 1024 * 1024];
            while (offset < size) {
                // For a 5 MiB file starting at 0, chunks are 2, 2 and 1 MiB; the cast is safe
                // because length never exceeds the buffer.
                int length = (int) Math.min(buffer.length, size - offset);
                source.seek(offset);
                source.readFully(buffer, 0, length);
                HttpURLConnection connection = open(context, "PUT",
                        "/jobs/" + id + "/files/" + URLEncoder.encode(file.getName(), "UTF-8")
                                + "?offset=" + offset);
                try {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(buffer, 0, length);
                    }
                    JSONObject answer = new JSONObject(read(connection));
                    // The next offset comes from the PC's reported size rather than offset plus
                    // length, so the PC's count decides where to continue.
                    offset = answer.getLong("size");
                } catch (HttpError error) {
                    // A conflict means the offsets disagree; the PC is asked again for its size
                    // and sending resumes from there, while any other error ends the upload.
                    if (error.code == 409) {
                        offset = sizeOnPc(context, id, file.getName());
                    } else {
                        throw error;
                    }
                } finally {
                    connection.disconnect();
                }
            }
        } finally {
            source.close();
        }
    }

    static long sizeOnPc(Context context, String id, String name) throws Exception {
        JSONObject job = item(context, id);
        JSONObject uploads = job.optJSONObject("files");
        // A job with no "files" object or no entry for the name yields 0, so the upload starts
        // from the beginning.
        return uploads == null ? 0 : uploads.optLong(name, 0);
    }

    static String text(Context context, String id, String name) throws Exception {
        return call(context, "GET", "/jobs/" + id + "/out/" + name, null);
    }

    static final class HttpError extends Exception {
        final int code;
        HttpError(int code, String message) {
            // The code is kept separately so callers can branch on it without parsing the message.
            super("PC answered " + code + ": " + message);
            this.code = code;
        }
    }
}
