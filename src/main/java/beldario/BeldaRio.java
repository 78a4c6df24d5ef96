package beldario;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * indexesiq-launcher
 *
 * Wrapper launcher for IndexesIQ.
 * - Displays a splash window driven by a single SwingWorker:
 *     checks internet connectivity and launcher version,
 *     downloads thinkfinance.jar into the app directory,
 *     then loads and invokes wallstreet.Main from the downloaded jar
 * - Uses HttpURLConnection for all server requests
 * - Loads the application through a URLClassLoader and reflection
 * - Errors show specific user-friendly messages (no internet, server error, invalid jar, etc.)
 */
public class BeldaRio {

    // ── Configuration ─────────────────────────────────────────────────────────

    private static final String WEBSITE_URL   = System.getProperty("launcher.server", "https://www.app-downloads.example");
    private static final String JAR_URL       = WEBSITE_URL + "/thinkfinance.jar";
    private static final String VERSION_URL   = WEBSITE_URL + "/version.txt";
    private static final String APP_TITLE     = "IndexesIQ";
    private static final int    TIMEOUT_MS    = 10_000;

    /**
     * Minimum Java version this launcher supports.
     * version.txt on the server contains the minimum required Java version for the
     * latest jar. If that exceeds this value, the launcher prompts the user to update.
     */
    private static final int LAUNCHER_JAVA_VERSION = 21;

    // ── Log file — written to the app directory in user home ──────────────────

    private static final java.nio.file.Path APP_DIR =
        java.nio.file.Paths.get(System.getProperty("user.home"), "IndexesIQ");
    private static final java.nio.file.Path LOG_FILE =
        APP_DIR.resolve("IndexesIQ-launcher.log");

    public static void main(String[] args) {
        // Initialise log file — bail out early if we can't write it
        try {
            java.nio.file.Files.createDirectories(APP_DIR);
            java.nio.file.Files.writeString(LOG_FILE,
                "[" + now() + "] === IndexesIQ Launcher started ===\n" +
                "[" + now() + "] Java version: " + System.getProperty("java.version") + "\n" +
                "[" + now() + "] Java home:    " + System.getProperty("java.home")    + "\n" +
                "[" + now() + "] OS:           " + System.getProperty("os.name")      + "\n" +
                "[" + now() + "] User home:    " + System.getProperty("user.home")    + "\n" +
                "[" + now() + "] App dir:      " + APP_DIR                             + "\n" +
                "[" + now() + "] uiScale:      "
                    + System.getProperty("sun.java2d.uiScale","not set")               + "\n",
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            // Without a writable log the launcher does not proceed
            javax.swing.JOptionPane.showMessageDialog(null,
                "IndexesIQ could not write its log file.\n\n" +
                "Expected location: " + LOG_FILE + "\n\n" +
                "This may be caused by a permissions issue or security software.\n\n" +
                "Error: " + e.getMessage(),
                "IndexesIQ – Startup Error",
                javax.swing.JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        javax.swing.SwingUtilities.invokeLater(BeldaRio::launch);
    }

    private static void launch() {

        // ── HiDPI detection ────────────────────────────────────────────────────
        // When Swing's own uiScale is switched off, the splash is scaled manually
        // from the screen DPI (96 DPI = 100%). Otherwise the base sizes are used as-is.

        int screenDpi = java.awt.Toolkit.getDefaultToolkit().getScreenResolution();

        boolean uiScaleDisabled = "1".equals(System.getProperty("sun.java2d.uiScale"))
            || "false".equals(System.getProperty("sun.java2d.uiScale.enabled"));

        float scale;
        if (uiScaleDisabled) {
            scale = Math.max(1.0f, screenDpi / 96.0f);  // DPI-derived scale, never below 1.0
        } else {
            scale = 1.0f;  // uiScale active — passes through unchanged
        }

        int splashW  = Math.round(420f * scale);
        int splashH  = Math.round(130f * scale);
        int fontSize = Math.round(13f  * scale);
        int barH     = Math.round(18f  * scale);   // progress bar height
        int barW     = Math.round(380f * scale);
        log("Screen DPI: " + screenDpi + " — uiScaleDisabled: " + uiScaleDisabled + " — scale: " + scale);

        JFrame splash = new JFrame(APP_TITLE);
        splash.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        splash.setSize(splashW, splashH);
        splash.setLocationRelativeTo(null);
        splash.setResizable(false);
        splash.setAlwaysOnTop(true);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

        JLabel statusLabel = new JLabel("Checking internet connection…");
        statusLabel.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, fontSize));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        bar.setPreferredSize(new java.awt.Dimension(barW, barH));

        panel.add(statusLabel, BorderLayout.NORTH);
        panel.add(bar,         BorderLayout.SOUTH);
        splash.add(panel);
        splash.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        splash.setVisible(true);

        // All heavy work runs on a background thread — UI stays responsive.
        // Sequence: check internet → check version → download jar → verify → load → invoke wallstreet.Main.
        // At every failure step the splash closes and shows a specific, user-friendly message.
        SwingWorker<Void, java.lang.String> worker = new SwingWorker<>() {

            java.nio.file.Path downloadedJar;

            @Override
            protected Void doInBackground() throws Exception {

                publish("Checking internet connection…");
                log("Checking internet connection...");
                if (!isInternetAvailable()) throw new IOException("NO_INTERNET");
                log("Internet OK");

                publish("Checking version compatibility…");
                log("Checking version...");
                checkVersion();
                log("Version OK");

                publish("Downloading application…");
                log("Downloading jar from: " + JAR_URL);
                downloadedJar = downloadJar();
                log("Download complete: " + downloadedJar);

                publish("Verifying download…");
                if (!java.nio.file.Files.exists(downloadedJar)) {
                    log("ERROR: JAR missing after download — likely quarantined by antivirus");
                    throw new IOException("JAR_QUARANTINED");
                }
                log("File size: " + java.nio.file.Files.size(downloadedJar) + " bytes");
                if (!isValidJar(downloadedJar)) {
                    log("ERROR: JAR failed magic-byte check — file may be corrupt or blocked");
                    throw new IOException("INVALID_JAR");
                }
                log("Jar verified OK");

                publish("Starting application…");
                log("Loading thinkfinance.jar via ClassLoader...");
                java.net.URL jarUrl = downloadedJar.toUri().toURL();
                URLClassLoader loader = new URLClassLoader(
                    new java.net.URL[]{ jarUrl },
                    ClassLoader.getSystemClassLoader());

                Class<?> mainClass = loader.loadClass("wallstreet.Main");
                log("Main class loaded: " + mainClass.getName());
                java.lang.reflect.Method mainMethod =
                    mainClass.getMethod("main", java.lang.String[].class);
                log("Invoking wallstreet.Main...");

                // ── Signal wallstreet.Main to use desktop mode ────────────────
                System.setProperty("runmode", "desktop");
                log("Set runmode=desktop");

                // ── Redirect stdout/stderr to a log file ──────────────────────
                try {
                    java.io.PrintStream ps = new java.io.PrintStream(
                        APP_DIR.resolve("IndexesIQ-stdout.log").toFile());
                    System.setOut(ps);
                    System.setErr(ps);
                } catch (Exception ignored) {}

                // Invoke wallstreet.Main on the event dispatch thread, then
                // return from doInBackground() straight away.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try {
                        Thread.currentThread().setContextClassLoader(loader);
                        log("Context classloader set to URLClassLoader");

                        // Hide the splash instead of disposing it; with DISPOSE_ON_CLOSE
                        // closing it no longer exits the JVM.
                        splash.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                        splash.setVisible(false);
                        log("Splash hidden — invoking wallstreet.Main...");
                        mainMethod.invoke(null, new Object[]{ new String[0] });
                        log("wallstreet.Main returned");

                    } catch (java.lang.Exception ex) {
                        log("ERROR invoking wallstreet.Main: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
                        splash.dispose();
                        handleError(ex.getCause() != null ? ex.getCause() : ex);
                    }
                });
                log("invokeLater queued — doInBackground complete");

                return null;
            }

            @Override
            protected void process(java.util.List<java.lang.String> chunks) {
                statusLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                splash.setCursor(java.awt.Cursor.getDefaultCursor());
                try {
                    get(); // rethrows any exception from doInBackground()
                } catch (ExecutionException ex) {
                    // Only reached if an exception escapes before the invokeLater block.
                    splash.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    splash.dispose();
                    handleError(ex.getCause());
                } catch (Exception ex) {
                    splash.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    splash.dispose();
                    handleError(ex);
                }
            }
        };

        worker.execute();
    }

    // ── Logging ───────────────────────────────────────────────────────────────

    private static void log(java.lang.String message) {
        try {
            java.nio.file.Files.writeString(LOG_FILE,
                "[" + now() + "] " + message + java.lang.System.lineSeparator(),
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    private static java.lang.String now() {
        return java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ── Version check ─────────────────────────────────────────────────────────

    /**
     * Checks version.txt on the server to ensure this launcher is still compatible.
     * version.txt contains a single integer: the minimum Java version required by
     * the current jar. If that exceeds LAUNCHER_JAVA_VERSION, the launcher itself
     * is out of date and the user is directed to www.app-downloads.example to update.
     * Fails silently if version.txt is unreachable — a missing file should not
     * block the user from launching.
     */
    private static void checkVersion() throws IOException {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(VERSION_URL).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("GET");
            if (c.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) return; // fail silent
            try (java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.InputStreamReader(c.getInputStream()))) {
                java.lang.String line = r.readLine();
                if (line == null) return;
                int required = Integer.parseInt(line.trim());
                if (required > LAUNCHER_JAVA_VERSION)
                    throw new IOException("VERSION_OUTDATED");
            }
        } catch (IOException e) {
            if ("VERSION_OUTDATED".equals(e.getMessage())) throw e;
            // fail silent — a missing or unreachable version.txt should not block launch
        } catch (NumberFormatException ignored) {}
    }

    // ── Internet check ────────────────────────────────────────────────────────

    /**
     * Checks connectivity by sending a HEAD request to the application's server.
     */
    private static boolean isInternetAvailable() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(WEBSITE_URL).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("HEAD");
            int code = c.getResponseCode();
            // Accept 200, 301 or 302 (redirects are fine — we only care that the server is reachable)
            return code == java.net.HttpURLConnection.HTTP_OK
                || code == java.net.HttpURLConnection.HTTP_MOVED_TEMP
                || code == java.net.HttpURLConnection.HTTP_MOVED_PERM;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Download ──────────────────────────────────────────────────────────────

    private static java.nio.file.Path downloadJar() throws IOException {
        java.net.HttpURLConnection c =
            (java.net.HttpURLConnection) new java.net.URL(JAR_URL).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(60_000);
        c.connect();
        int code = c.getResponseCode();
        if (code != java.net.HttpURLConnection.HTTP_OK)
            throw new IOException("SERVER_ERROR_" + code);
        java.nio.file.Files.createDirectories(APP_DIR);
        java.nio.file.Path jarPath = APP_DIR.resolve("thinkfinance.jar");
        try (java.io.InputStream in = c.getInputStream()) {
            java.nio.file.Files.copy(in, jarPath,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return jarPath;
    }

    // ── Validation ────────────────────────────────────────────────────────────

    /**
     * Reads the first 4 bytes of the file and checks for the ZIP magic number (PK).
     * JARs are ZIP archives — a file that does not start with PK is not a valid jar.
     * Files shorter than 4 bytes are rejected as well.
     */
    private static boolean isValidJar(java.nio.file.Path jar) throws IOException {
        byte[] h = new byte[4];
        try (java.io.InputStream is = java.nio.file.Files.newInputStream(jar)) {
            if (is.read(h) < 4) return false;
        }
        return h[0] == 0x50 && h[1] == 0x4B; // 'P' 'K'
    }

    // ── Error handler ─────────────────────────────────────────────────────────

    /**
     * Maps known error strings to user-friendly messages, shows them and exits.
     */
    private static void handleError(Throwable cause) {
        final java.lang.String logPath = LOG_FILE.toString();
        final java.lang.String appDir  = APP_DIR.toString();
        final java.lang.String title   = APP_TITLE + " – Error";
        log("ERROR: " + (cause != null ? cause.getMessage() : "null"));

        java.lang.String msg;

        if (cause == null) {
            msg = "An unexpected error occurred.\n\nLog: " + logPath;
        } else if (cause instanceof IOException) {
            java.lang.String d = cause.getMessage();
            if ("NO_INTERNET".equals(d)) {
                msg = "No internet connection detected.\n\n"
                    + "IndexesIQ requires an internet connection to download the latest "
                    + "version of the app.\n\n"
                    + "Please check your network connection and try again.";
            } else if ("VERSION_OUTDATED".equals(d)) {
                msg = "This version of the IndexesIQ launcher is no longer supported.\n\n"
                    + "Please visit www.app-downloads.example to download the latest version.";
            } else if ("JAR_QUARANTINED".equals(d)) {
                // This message contains HTML — handled below via JEditorPane
                msg = "<html><body style='width:400px'>"
                    + "<b>The application file was removed by your antivirus software.</b><br><br>"
                    + "IndexesIQ downloaded the application successfully, but your antivirus "
                    + "(e.g. McAfee) removed it from:<br>"
                    + "<code>" + appDir + "</code><br><br>"
                    + "<b>To fix this:</b><br>"
                    + "1. Open <b>McAfee</b> (or your antivirus software)<br>"
                    + "2. Go to <b>Quarantine</b> or <b>Virus &amp; Threat History</b><br>"
                    + "3. Find <b>thinkfinance.jar</b> and click <b>Restore</b><br>"
                    + "4. Add an <b>exclusion</b> for the folder: "
                    + "<code>" + appDir + "</code><br>"
                    + "5. Try launching IndexesIQ again<br><br>"
                    + "<b>Why is this happening?</b><br>"
                    + "IndexesIQ is a signed, free educational app. Antivirus software "
                    + "sometimes flags newly downloaded JAR files. Adding the folder "
                    + "exclusion tells McAfee to trust files in that location.<br><br>"
                    + "<small>Log: " + logPath + "</small>"
                    + "</body></html>";
            } else if ("INVALID_JAR".equals(d)) {
                msg = "The downloaded file appears to be corrupt or was blocked.\n\n"
                    + "Please try again. If the problem persists:\n"
                    + "• Check your antivirus quarantine for thinkfinance.jar\n"
                    + "• Add an exclusion for: " + appDir + "\n\n"
                    + "Log: " + logPath;
            } else if (d != null && d.startsWith("SERVER_ERROR_")) {
                msg = "The IndexesIQ server returned an error (HTTP " +
                      d.replace("SERVER_ERROR_", "") + ").\n\n"
                    + "Please try again later or visit www.app-downloads.example.";
            } else if (d != null && (d.contains("timed out") || d.contains("SocketTimeout"))) {
                msg = "The connection timed out.\n\n"
                    + "Please check your internet connection and try again.\n\n"
                    + "If you are on a corporate or school network, a firewall may be blocking "
                    + "the connection to www.app-downloads.example.";
            } else if (cause instanceof java.net.UnknownHostException) {
                msg = "Could not reach www.app-downloads.example.\n\n"
                    + "Please check your internet connection and try again.";
            } else {
                msg = "A network error occurred:\n" + d + "\n\nLog: " + logPath;
            }
        } else if (cause instanceof ClassNotFoundException) {
            msg = "Could not find the main application class in the downloaded file.\n\n"
                + "The file may be corrupt or an incorrect version.\n"
                + "Please try again.\n\nLog: " + logPath;
        } else if (cause instanceof java.lang.reflect.InvocationTargetException) {
            java.lang.Throwable inner =
                ((java.lang.reflect.InvocationTargetException) cause).getTargetException();
            msg = "The application encountered an error on startup:\n\n"
                + (inner != null ? inner.getMessage() : cause.getMessage())
                + "\n\nLog: " + logPath;
        } else if (cause instanceof SecurityException) {
            msg = "<html><body style='width:380px'>"
                + "<b>A security restriction prevented IndexesIQ from launching.</b><br><br>"
                + "This is typically caused by antivirus software (McAfee, Windows Defender) "
                + "or a corporate security policy.<br><br>"
                + "Please add an exclusion for the folder:<br>"
                + "<code>" + appDir + "</code><br><br>"
                + "<small>Log: " + logPath + "</small>"
                + "</body></html>";
        } else {
            msg = "An unexpected error occurred:\n" + cause.getMessage() + "\n\nLog: " + logPath;
        }

        // Use JEditorPane for HTML messages so the content renders properly
        if (msg.startsWith("<html>")) {
            JEditorPane ep = new JEditorPane("text/html", msg);
            ep.setEditable(false);
            ep.setBackground(javax.swing.UIManager.getColor("Panel.background"));
            JOptionPane.showMessageDialog(null, ep, title, JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
        }

        System.exit(1);
    }
}
