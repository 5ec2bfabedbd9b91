/*
 * Starts the stub PC server, stubs/EarPc.java, as a separate JVM process and points the app's
 * preferences at it. One process and one port are kept for the whole test JVM, so later tests
 * reuse the running server. another() restarts it at the same port with a new identity.
 */
package net.fenmeno.voicenotes;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Runs the PC's stand-in, stubs/EarPc.java, for the tests, in target/ear (whose key the tests'
 *  JVM trusts, see pom.xml). */
final class Pc {

    private Pc() {
    }

    static final String KEY = "test-key";
    static final Path DIR = Paths.get("target", "ear");
    /**
     * Picked once from a free port, then kept, so a restarted server answers at the address
     * already saved.
     */
    static int port;
    private static Process pc;

    /** Starts the PC unless it runs, and points the app at it. */
    static void use(Context c) throws Exception {
        if (pc == null || !pc.isAlive()) {
            start();
        }
        // commit writes synchronously, so the settings are in place before the test continues.
        Ear.sp(c).edit().putString("server", "https://localhost:" + port).putString("key", KEY).commit();
    }

    /** Another PC at the same address: the same one started anew with a new id. */
    static void another() throws Exception {
        pc.destroy();
        pc.waitFor();
        // Removing the id file makes the restarted server take a new id, which the app sees as
        // another PC.
        Files.delete(DIR.resolve("id"));
        start();
    }

    private static void start() throws Exception {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        }
        pc = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/EarPc.java", String.valueOf(port), KEY, DIR.toString())
                .redirectErrorStream(true).start();
        Process p = pc;
        // A shutdown hook kills the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Blocks until the server prints its first line. A missing line, or one not starting with
        // "Ear PC", fails the start.
        String first = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (first == null || !first.startsWith("Ear PC")) {
            throw new IllegalStateException("EarPc did not start: " + first);
        }
    }
}
