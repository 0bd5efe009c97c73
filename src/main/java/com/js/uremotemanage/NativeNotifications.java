/*
 * Shows desktop notifications by running a platform helper process. On Windows it runs a bundled
 * PowerShell script and writes a JSON request to the script's standard input. On macOS it installs
 * a bundled helper app from a zip into the support directory and starts it with /usr/bin/open,
 * passing request and response JSON files in a temporary directory. Classpath resources are copied
 * into the support directory, and the icon files get content-hashed names. Helper output goes to a
 * temporary log that becomes the error text on a nonzero exit. previousDiagnostics makes sure
 * macOS diagnostics are logged only when they change.
 */
package com.js.uremotemanage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NativeNotifications {
    private static final Logger LOG = LoggerFactory.getLogger(NativeNotifications.class);
    /**
     * resource uses this folder for every name except those starting with "uRemoteManage.", which
     * are read from the classpath root.
     */
    private static final String RESOURCES = "/com/js/uremotemanage/notifications/";
    static final String MAC_BUNDLE_ID = "com.js.uremotemanage.notifications";
    static final String MAC_APP = "uRemoteManage Notifications.app";
    private final Path support;
    private final String url;
    /**
     * Starts as null, so the first macOS reply's diagnostics are always logged.
     */
    private String previousDiagnostics;

    NativeNotifications(Path support, String url) {
        // Normalized to an absolute path, so every file path handed to a helper process is
        // absolute.
        this.support = support.toAbsolutePath().normalize();
        this.url = url;
    }

    void send(String title, String body) throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // The match is by prefix: "mac os x" goes to the macOS path, "windows 11" runs PowerShell,
        // and a name such as "linux" gets an IOException.
        if (os.startsWith("mac")) {
            macRequest("send", title, body);
            return;
        }
        if (!os.startsWith("windows")) {
            throw new IOException("System notifications are supported on macOS and Windows.");
        }

        Path script = resourceFile("notify-windows.ps1");
        // The PowerShell path comes from SystemRoot, with C:\Windows used when that variable is
        // not set.
        Path shell = Path.of(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"),
                "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
        ProcessBuilder builder = new ProcessBuilder(shell.toString(), "-NoLogo", "-NoProfile",
                "-NonInteractive", "-WindowStyle", "Hidden", "-ExecutionPolicy", "Bypass",
                "-File", script.toString());
        // The log is created inside the support directory. It collects both output streams (see
        // redirectErrorStream) and is deleted in the finally block whether the call succeeds or
        // not.
        Path log = Files.createTempFile(support, ".notification-", ".log");
        Process process = null;
        try {
            builder.redirectErrorStream(true).redirectOutput(log.toFile());
            process = builder.start();
            // launch is the command of the running JVM process, or empty when the platform does
            // not report it.
            String launch = ProcessHandle.current().info().command().orElse("");
            String json = new JSONObject()
                    .put("title", clean(title))
                    .put("body", clean(body))
                    .put("launch", launch)
                    .put("url", url)
                    .put("shortcutIcon", resourceFile("uRemoteManage.ico").toString())
                    .put("icon", resourceFile("uRemoteManage.png").toString())
                    .toString();
            // Closing the stream ends the script's input after the single JSON object.
            try (OutputStream input = process.getOutputStream()) {
                input.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // After 45 seconds the call gives up. The finally block then kills the process, since
            // it is still alive.
            if (!process.waitFor(45, TimeUnit.SECONDS)) {
                throw new IOException("Notification request timed out.");
            }
            if (process.exitValue() != 0) {
                throw new IOException(processError(log));
            }
        } finally {
            // The process is only still alive here after a timeout or an exception, so a normal
            // exit is never killed.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            Files.deleteIfExists(log);
        }
    }

    JSONObject diagnoseMac() throws Exception {
        return macRequest("diagnose", "", "");
    }

    private JSONObject macRequest(String operation, String title, String body) throws Exception {
        Path app = macHelper();
        // Each request gets its own exchange directory, so concurrent requests never share request
        // or response files.
        Path exchange = Files.createTempDirectory(support, ".notification-request-");
        Path request = exchange.resolve("request.json");
        Path response = exchange.resolve("response.json");
        Path log = exchange.resolve("launch.log");
        // The random requestId is echoed by the helper, and readMacResponse rejects a response
        // file carrying any other id.
        String id = UUID.randomUUID().toString();
        Process process = null;
        try {
            JSONObject payload = new JSONObject()
                    .put("requestId", id)
                    .put("operation", operation)
                    .put("title", clean(title))
                    .put("body", clean(body));
            Files.writeString(request, payload.toString(), StandardCharsets.UTF_8);

            ProcessBuilder builder = new ProcessBuilder(macLaunchCommand(app, request, response));
            process = builder.redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // The helper gets no standard input, so the stream is closed at once.
            process.getOutputStream().close();
            // open waits for the app to quit because of -W, so 70 seconds covers the helper's
            // whole run, not just its launch.
            if (!process.waitFor(70, TimeUnit.SECONDS)) {
                throw new IOException("macOS notification app launch timed out; helper=" + app);
            }
            if (process.exitValue() != 0) {
                throw new IOException("macOS LaunchServices could not launch helper " + MAC_BUNDLE_ID
                        + " at " + app + ": " + processError(log));
            }

            JSONObject reply = readMacResponse(response, id);
            String diagnostic = macDiagnostics(reply);
            // Diagnostics are logged before ok is checked, so a rejection still logs them once
            // when they change.
            if (!diagnostic.equals(previousDiagnostics)) {
                LOG.info("macOS notification diagnostics: {}", diagnostic);
                previousDiagnostics = diagnostic;
            }
            if (!reply.getBoolean("ok")) {
                throw new IOException(reply.optString("message", "macOS rejected the notification.")
                        + " [" + diagnostic + "]");
            }
            return reply;
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            deleteTree(exchange);
        }
    }

    /**
     * open flags: -g keeps the app in the background, -n starts a new instance even if one is
     * running, -W waits for it to exit, and -a names the app. Everything after --args goes to the
     * helper.
     */
    static List<String> macLaunchCommand(Path app, Path request, Path response) {
        return List.of("/usr/bin/open", "-g", "-n", "-W", "-a", app.toString(), "--args",
                "--request", request.toString(), "--response", response.toString());
    }

    /**
     * Checks run in order: the file must exist, be at most 32 KiB (32768 bytes), parse as JSON,
     * echo the same requestId, name MAC_BUNDLE_ID as bundleId and carry a real boolean ok. Parse
     * errors and missing keys become IOException. The IOExceptions thrown inside the try are not
     * JSONExceptions, so they pass through unchanged.
     */
    static JSONObject readMacResponse(Path response, String id) throws IOException {
        if (!Files.isRegularFile(response)) {
            throw new IOException("The macOS notification app exited without a diagnostic response."
                    + " Check helper registration and launch logs.");
        }
        if (Files.size(response) > 32 * 1024) {
            throw new IOException("Invalid macOS notification response size.");
        }
        try {
            JSONObject reply = new JSONObject(Files.readString(response, StandardCharsets.UTF_8));
            if (!id.equals(reply.getString("requestId"))) {
                throw new IOException("macOS notification response does not match this request.");
            }
            if (!MAC_BUNDLE_ID.equals(reply.getString("bundleId"))) {
                throw new IOException("Unexpected macOS notification helper identity.");
            }
            // A string "true" fails this check even though getBoolean would accept it.
            if (!(reply.get("ok") instanceof Boolean)) {
                throw new IOException("Invalid macOS notification result.");
            }
            return reply;
        } catch (JSONException ex) {
            throw new IOException("Invalid macOS notification diagnostic response.", ex);
        }
    }

    /**
     * Builds one log line from optional fields. Missing strings show "unavailable", missing ints
     * show -1 and a missing launch flag shows false. The error part is added only when errorDomain
     * exists, for example domain X with code 5 gives "; error=X/5".
     */
    static String macDiagnostics(JSONObject reply) {
        return "bundle=" + reply.optString("bundleId", "unavailable")
                + "; runtime=" + reply.optString("runtimeBundleId", "unavailable")
                + "; authorization=" + reply.optString("authorizationStatus", "unavailable")
                + "; before=" + reply.optString("authorizationBefore", "unavailable")
                + "; launched=" + reply.optBoolean("applicationFinishedLaunching")
                + "; alerts=" + reply.optInt("alertSetting", -1)
                + "; center=" + reply.optInt("notificationCenterSetting", -1)
                + (reply.has("errorDomain")
                ? "; error=" + reply.optString("errorDomain") + "/" + reply.optInt("errorCode")
                : "")
                + "; app=" + reply.optString("bundlePath", "unavailable");
    }

    private static String processError(Path log) throws IOException {
        String error = Files.readString(log).strip();
        // Helper output is cleaned, so it is cut to at most 1024 characters before it goes into an
        // exception message.
        return error.isEmpty() ? "The operating system rejected the notification." : clean(error);
    }

    /**
     * Removes every control character except newline and tab, trims the ends and keeps at most
     * 1024 characters. For example "a\rb\n" loses the \r, then strip drops the trailing \n, giving
     * "ab". null becomes "".
     */
    static String clean(String value) {
        if (value == null) {
            return "";
        }
        String result = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").strip();
        return result.length() > 1_024 ? result.substring(0, 1_024) : result;
    }

    private byte[] resource(String name) throws IOException {
        String path = name.startsWith("uRemoteManage.") ? "/" + name : RESOURCES + name;
        try (InputStream input = NativeNotifications.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IOException("Missing notification resource: " + name);
            }
            return input.readAllBytes();
        }
    }

    /**
     * Copies a classpath resource into the support directory and returns its path. The two icons
     * get a SHA-256 hex suffix, for example uRemoteManage-<64 hex>.png, so changed content gets a
     * new path. A file is rewritten only when it is missing or its bytes differ, so repeated sends
     * reuse the same copy.
     */
    Path resourceFile(String name) throws IOException {
        Files.createDirectories(support);
        byte[] content = resource(name);
        String filename = name;
        if (name.equals("uRemoteManage.ico") || name.equals("uRemoteManage.png")) {
            final String digest;
            try {
                digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException("SHA-256 is unavailable", ex);
            }
            int extension = name.lastIndexOf('.');
            filename = name.substring(0, extension) + "-" + digest + name.substring(extension);
        }
        Path target = support.resolve(filename);
        if (!Files.exists(target) || !Arrays.equals(Files.readAllBytes(target), content)) {
            Files.write(target, content);
        }
        return target;
    }

    /**
     * Installs the helper app only when its executable or the helper.sha256 marker is missing, or
     * the marker differs from the archive's SHA-256. Synchronized so two calls never install at
     * the same time.
     */
    synchronized Path macHelper() throws Exception {
        byte[] archive = resource("mac-notifier.zip");
        String version = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(archive));
        Path root = support.resolve("macOS");
        Path app = root.resolve(MAC_APP);
        Path marker = root.resolve("helper.sha256");
        Files.createDirectories(root);
        Path executable = app.resolve("Contents/MacOS/notifier");
        if (!Files.isRegularFile(executable)
                || !Files.exists(marker) || !Files.readString(marker).equals(version)) {
            // Extraction goes into a staging directory first, so a failure while extracting leaves
            // the installed app untouched.
            Path stage = Files.createTempDirectory(root, ".install-");
            Path backup = root.resolve(".previous-" + UUID.randomUUID());
            try {
                try (ZipInputStream input =
                             new ZipInputStream(new ByteArrayInputStream(archive))) {
                    for (ZipEntry entry = input.getNextEntry();
                         entry != null; entry = input.getNextEntry()) {
                        // Each entry name is normalized and must stay under the staged app folder.
                        // Names with "../" or a different top-level folder make the whole install
                        // fail.
                        Path target = stage.resolve(entry.getName()).normalize();
                        if (!target.startsWith(stage.resolve(MAC_APP))) {
                            throw new IOException("Invalid notification helper archive.");
                        }
                        if (entry.isDirectory()) {
                            Files.createDirectories(target);
                        } else {
                            Files.createDirectories(target.getParent());
                            // The copy reads only the current entry, and it throws if the target
                            // already exists, so a duplicate entry also aborts the install.
                            Files.copy(input, target);
                        }
                    }
                }
                Path stagedApp = stage.resolve(MAC_APP);
                Path stagedExe = stagedApp.resolve("Contents/MacOS/notifier");
                if (!Files.isRegularFile(stagedExe) || !stagedExe.toFile().setExecutable(true, true)) {
                    throw new IOException("Invalid notification helper executable.");
                }
                // The old app is moved aside rather than deleted, and it is moved back if the
                // staged app cannot take its place.
                if (Files.exists(app)) {
                    Files.move(app, backup);
                }
                try {
                    Files.move(stagedApp, app);
                } catch (IOException ex) {
                    if (Files.exists(backup)) {
                        Files.move(backup, app);
                    }
                    throw ex;
                }
                // The marker is written only after the swap succeeds, so an interrupted install is
                // retried on the next call.
                Files.writeString(marker, version);
            } finally {
                deleteTree(stage);
                if (Files.exists(backup)) {
                    deleteTree(backup);
                }
            }
        }
        // The execute bit is set again on every call, including when nothing was reinstalled. It
        // is set for the owner only.
        if (!executable.toFile().setExecutable(true, true)) {
            throw new IOException("Cannot run notification helper.");
        }
        return app;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order lists children before their parent directory, so each directory
            // is already empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
