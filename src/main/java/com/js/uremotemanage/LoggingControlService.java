/*
 * Keeps the application's logging configuration, restores it from user preferences at startup and
 * lets a web backend read, change and export it. The constructor reads the stored level, output
 * and trace-capture flag, falling back to defaults for missing or unknown values, and applies them
 * through LoggingManager. If that fails with an IOException it retries with console output and
 * keeps a warning. configure applies new settings first and saves them only afterwards.
 * startupWarning is shared by the constructor, configure and snapshot, and the public methods are
 * synchronized on the instance.
 */
package com.js.uremotemanage;

import com.js.base.logging.LogLevel;
import com.js.base.logging.LogOutput;
import com.js.base.logging.LoggingConfiguration;
import com.js.base.logging.LoggingManager;
import com.js.base.logging.RingBufferAppender;
import com.js.uremoteweb.LoggingControlBackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public final class LoggingControlService implements LoggingControlBackend {
    private final Preferences preferences;
    private final Path file;
    private String startupWarning = "";

    public LoggingControlService() throws IOException {
        this(Preferences.userRoot().node("com/js/uremotemanage/logging"),
                logDirectory().resolve("uRemoteManage.log"));
    }

    /**
     * Configuration is applied before the constructor returns, so the orElseThrow calls in
     * snapshot, configure and export find a configuration unless this constructor itself threw.
     */
    LoggingControlService(Preferences preferences, Path file) throws IOException {
        this.preferences = Objects.requireNonNull(preferences);
        this.file = Objects.requireNonNull(file);

        LogLevel level = enumValue(LogLevel.class, preferences.get("level", LogLevel.INFO.name()),
                LogLevel.INFO);
        LogOutput output = enumValue(LogOutput.class, preferences.get("output", LogOutput.FILE.name()),
                LogOutput.FILE);
        boolean captureTraceHistory = preferences.getBoolean("captureTraceHistory", false);

        try {
            apply(level, output, captureTraceHistory);
        } catch (IOException failure) {
            startupWarning = "File logging could not start: " + failure.getMessage();
            // The console retry can throw again; that IOException leaves the constructor, and no
            // service is created.
            apply(level, LogOutput.CONSOLE, captureTraceHistory);
            LoggerFactory.getLogger(getClass()).warn(startupWarning, failure);
        }
    }

    /**
     * The order of checks matters: any os.name containing "mac" wins first. Windows uses
     * LOCALAPPDATA only when it is set and not blank, so a Windows name with no LOCALAPPDATA falls
     * through to ~/.uremoteManage/logs.
     */
    private static Path logDirectory() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home"), "Library", "Logs", "uRemoteManage");
        }
        String local = System.getenv("LOCALAPPDATA");
        if (os.contains("win") && local != null && !local.isBlank()) {
            return Path.of(local, "uRemoteManage", "logs");
        }
        return Path.of(System.getProperty("user.home"), ".uremoteManage", "logs");
    }

    /**
     * Turns a stored name into a constant, so a value of the wrong case or an unknown name falls
     * back to the default and startup still succeeds.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Each call builds a complete new configuration with the same fixed limits (10 MiB, 5, true, 2
     * MiB). Only level, output and trace capture change between calls.
     */
    private void apply(LogLevel level, LogOutput output, boolean captureTraceHistory) throws IOException {
        LoggingManager.configure(new LoggingConfiguration(level, output, file,
                10L * 1024 * 1024, 5, true, 2L * 1024 * 1024, captureTraceHistory));
    }

    @Override
    public synchronized JSONObject snapshot(long after) {
        LoggingConfiguration config = LoggingManager.configuration().orElseThrow();
        // after is passed straight through to liveSnapshot. configure and export pass 0.
        RingBufferAppender.LiveSnapshot history = LoggingManager.liveSnapshot(after);
        JSONArray entries = new JSONArray();
        for (RingBufferAppender.LiveEntry entry : history.entries()) {
            entries.put(new JSONObject().put("id", entry.id()).put("text", entry.text()));
        }
        return new JSONObject()
                .put("level", config.level().name())
                .put("output", config.output().name())
                .put("captureTraceHistory", config.captureTraceHistory())
                .put("file", file.toString())
                .put("fileEnabled", config.output().includesFile())
                .put("maxFileBytes", config.maxFileBytes())
                .put("retainedFiles", config.retainedFiles())
                .put("cursor", history.cursor())
                .put("oldest", history.oldest())
                .put("entries", entries)
                .put("warning", startupWarning)
                .put("diagnosticsActive", LoggingManager.diagnosticFile().isPresent());
    }

    @Override
    public synchronized JSONObject configure(JSONObject input) throws IOException {
        // valueOf throws IllegalArgumentException for an unknown name before anything is applied
        // or saved. When captureTraceHistory is absent from the input, the current setting is
        // kept.
        LogLevel level = LogLevel.valueOf(input.getString("level"));
        LogOutput output = LogOutput.valueOf(input.getString("output"));
        boolean captureTraceHistory = input.has("captureTraceHistory")
                ? input.getBoolean("captureTraceHistory")
                : LoggingManager.configuration().orElseThrow().captureTraceHistory();

        // Applying before saving means a failed apply leaves both the preferences and the warning
        // as they were.
        apply(level, output, captureTraceHistory);
        startupWarning = "";
        preferences.put("level", level.name());
        preferences.put("output", output.name());
        preferences.putBoolean("captureTraceHistory", captureTraceHistory);
        // The values are already put when flush fails. The warning then replaces the cleared one
        // and appears in the returned snapshot.
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {
            startupWarning = "Settings applied, but could not be saved for the next startup.";
        }
        LoggerFactory.getLogger(getClass()).info(
                "Logging settings updated: level={}, output={}, captureTraceHistory={}",
                level, output, captureTraceHistory);
        // The reentrant call is already under the same lock and returns the whole retained
        // history.
        return snapshot(0);
    }

    @Override
    public synchronized byte[] export() {
        StringBuilder text = new StringBuilder();
        text.append("# uRemoteManage: recent logging at ")
                .append(LoggingManager.configuration().orElseThrow().level())
                .append("\n");
        // Entry texts are appended unchanged with no separator between them.
        for (RingBufferAppender.LiveEntry entry : LoggingManager.liveSnapshot(0).entries()) {
            text.append(entry.text());
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
