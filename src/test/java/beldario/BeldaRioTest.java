/*
 * Tests the launcher end to end by starting it in a separate JVM against a local HTTP server and
 * reading the log it writes. A test passes a map of request paths to bytes and an expected log
 * line to run. run serves that map, points user.home at the temp directory and the launcher's
 * server property at the local port, and polls the launcher log until the line appears. The jar
 * helper compiles a source file with the system compiler and packs the classes into jar bytes to
 * serve. The quarantine field is shared with the server's handler thread and must be set before
 * run is called.
 */
package beldario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as users do: its own process, a temp user.home, and a test server
 * on 127.0.0.1 serving only the given files. Each test waits for the line that ends its job.
 */
class BeldaRioTest {

    /**
     * JUnit gives each test method a fresh directory, and it stands in as user.home, so the app
     * folder resolves to tmp/IndexesIQ.
     */
    @TempDir
    Path tmp;

    /** When set, the test server deletes the jar from the app folder while sending it, as antivirus does. */
    boolean quarantine;

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @Test
    void launchesTheDownloadedApplicationInDesktopMode() throws Exception {
        // Version 21 passes the check that 22 fails in the version test, so the run goes on to
        // download and start the jar.
        Run run = run(Map.of("/version.txt", "21\n".getBytes(),
            "/thinkfinance.jar", jar(Path.of("stubs/wallstreet/Main.java"))), "wallstreet.Main returned");
        assertTrue(Files.exists(run.appDir.resolve("thinkfinance.jar")));
        // The text is printed by the compiled main class, so finding it in the stdout log shows
        // the class ran and which runmode property it saw.
        assertTrue(Files.readString(run.appDir.resolve("IndexesIQ-stdout.log")).contains("runmode: desktop"));
    }

    @Test
    void noServerAnsweringIsNoInternet() throws Exception {
        // A null map stops the server before launch, so connections to the port are refused.
        run(null, "ERROR: NO_INTERNET");
    }

    @Test
    void versionAboveLauncherStopsButAbsentOrUnreadableVersionDoesNot() throws Exception {
        run(Map.of("/version.txt", "22\n".getBytes()), "ERROR: VERSION_OUTDATED");
        // No version.txt means a 404 on the version, and an unparsable one reads "latest"; both
        // still log Version OK and fail later on the missing jar.
        assertTrue(run(Map.of(), "ERROR: SERVER_ERROR_404").log.contains("Version OK"));
        assertTrue(run(Map.of("/version.txt", "latest\n".getBytes()), "ERROR: SERVER_ERROR_404").log.contains("Version OK"));
    }

    @Test
    void jarAbsentOnServerIsServerError() throws Exception {
        run(Map.of("/version.txt", "21\n".getBytes()), "ERROR: SERVER_ERROR_404");
    }

    @Test
    void downloadThatIsNoZipIsInvalidJarAndOneRemovedIsQuarantined() throws Exception {
        quarantine = true;
        // The manifest-only jar is a valid zip, so only its removal during download can cause this
        // error.
        run(Map.of("/thinkfinance.jar", jar(null)), "ERROR: JAR_QUARANTINED");
        quarantine = false;
        run(Map.of("/thinkfinance.jar", "not a jar".getBytes()), "ERROR: INVALID_JAR");
    }

    @Test
    void zipWithoutMainClassIsClassNotFound() throws Exception {
        run(Map.of("/thinkfinance.jar", jar(null)), "ERROR: wallstreet.Main");
    }

    @Test
    void applicationThatThrowsOnStartIsReported() throws Exception {
        Path source = Files.createDirectories(tmp.resolve("failing")).resolve("Main.java");
        Files.writeString(source, "package wallstreet;\n"
            + "public class Main { public static void main(String[] a) { throw new IllegalStateException(\"app broke\"); } }\n");
        run(Map.of("/thinkfinance.jar", jar(source)), "ERROR invoking wallstreet.Main: app broke");
    }

    @Test
    void unwritableLogStopsBeforeAnyRequest() throws Exception {
        // A plain file takes the app folder's path, so the folder cannot be created and no log can
        // be written.
        Files.writeString(tmp.resolve("IndexesIQ"), "a file where the app folder goes");
        Run run = run(Map.of(), null);
        assertEquals(0, run.requests);
        assertFalse(Files.exists(run.appDir.resolve("IndexesIQ-launcher.log")));
    }

    // ── Launcher process and test server ──────────────────────────────────────

    private static final class Run {
        Path appDir;
        java.lang.String log;
        int requests;
    }

    /**
     * Serves the files (none, and the port closed, when null), starts the launcher and
     * waits up to 30 s for the log to hold the line; with none, it waits for the startup
     * dialog that keeps the process alive.
     */
    private Run run(Map<java.lang.String, byte[]> files, java.lang.String line) throws Exception {
        // The handler runs on server threads, so the count must be atomic.
        java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
            new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            java.lang.String path = exchange.getRequestURI().getPath();
            // The root always answers 200 with an empty body. Any other path not in the map gets
            // 404.
            byte[] body = path.equals("/") ? new byte[0] : files.get(path);
            // A length of -1 tells HttpServer no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            Path jar = tmp.resolve("IndexesIQ").resolve("thinkfinance.jar");
            // Polls every 100 ms, up to 300 times (about 30 s), until the jar in the app folder
            // can be deleted. Only then is the body written.
            for (int i = 0; quarantine && path.equals("/thinkfinance.jar") && !Files.deleteIfExists(jar) && i < 300; i++) {
                java.util.concurrent.locks.LockSupport.parkNanos(100_000_000);
            }
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // The port is read before stopping, so the launcher is given a port nothing listens on.
        if (files == null) server.stop(0);

        Run run = new Run();
        run.appDir = tmp.resolve("IndexesIQ");
        Path logFile = run.appDir.resolve("IndexesIQ-launcher.log");
        // Several runs in one test share the app folder. Without this, the third run in the
        // version test would match SERVER_ERROR_404 left by the second.
        if (Files.isDirectory(run.appDir)) Files.deleteIfExists(logFile);
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", Path.of("target", "classes").toAbsolutePath().toString(),
            "-Duser.home=" + tmp, "-Dlauncher.server=http://127.0.0.1:" + port, "beldario.BeldaRio")
            .inheritIO().start();
        try {
            if (line == null) {
                // If waitFor returns false, the process is still alive after 5 s.
                assertFalse(launcher.waitFor(5, java.util.concurrent.TimeUnit.SECONDS), "no dialog held the launcher");
            } else {
                long end = System.currentTimeMillis() + 30_000;
                run.log = "";
                while (!run.log.contains(line) && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                    // Reads the whole log again each time, and the failure message shows the last
                    // text read.
                    if (Files.isRegularFile(logFile)) run.log = Files.readString(logFile);
                }
                assertTrue(run.log.contains(line), run.log);
            }
        } finally {
            // The launcher or the app it started may still be running, so it is killed before the
            // next run.
            launcher.destroyForcibly().waitFor();
            server.stop(0);
        }
        run.requests = requests.get();
        return run;
    }

    /** Compiles the source, when given, into a jar: with none, a jar of a manifest alone. */
    private byte[] jar(Path source) throws Exception {
        Path classes = Files.createTempDirectory(tmp, "classes");
        if (source != null) {
            // A return value of 0 means success, and the null streams fall back to the standard
            // ones.
            assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(
                null, null, null, "-d", classes.toString(), source.toString()));
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.jar.JarOutputStream out =
                 new java.util.jar.JarOutputStream(bytes, new java.util.jar.Manifest());
             java.util.stream.Stream<Path> walk = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Entry names are paths relative to the class folder, such as
                // wallstreet/Main.class, so the class loads by its package.
                out.putNextEntry(new java.util.jar.JarEntry(classes.relativize(p).toString()));
                out.write(Files.readAllBytes(p));
            }
        }
        return bytes.toByteArray();
    }
}
