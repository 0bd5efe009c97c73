/*
 * Tests the logging settings service and LoggingManager. It covers level and output changes, the
 * in-memory history read from a cursor, export, settings kept in a Preferences node, file rolling,
 * trace capture, and the fallback when the log file cannot be written. LoggingManager settings are
 * global, so every test sets them directly or through the service. The after-each step removes the
 * test's node and restores INFO logging to the console. All lines come from one SLF4J logger.
 */
package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.js.base.logging.LogLevel;
import com.js.base.logging.LogOutput;
import com.js.base.logging.LoggingConfiguration;
import com.js.base.logging.LoggingManager;
import com.js.base.logging.RingBufferAppender.LiveSnapshot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LoggingControlServiceTest {
    private static final Logger LOG = LoggerFactory.getLogger("test.logging");
    @TempDir Path dir;
    /**
     * The node name includes the nano time, so stored settings do not carry over between runs.
     */
    private final Preferences node = Preferences.userRoot().node("test-logging-" + System.nanoTime());

    @AfterEach void restore() throws Exception {
        node.removeNode();
        // Resets to INFO on the console with a 1 MiB file limit, a 2 MiB history and capture off.
        LoggingManager.configure(config(LogLevel.INFO, LogOutput.CONSOLE, 1 << 20, 2 << 20, false));
    }

    private LoggingConfiguration config(LogLevel level, LogOutput output, long maxFileBytes, long historyBytes, boolean capture) {
        // Only the level, output, file size limit, history size and capture flag vary between
        // tests.
        return new LoggingConfiguration(level, output, dir.resolve("app.log"), maxFileBytes, 2, true, historyBytes, capture);
    }

    @Test void settingsApplyShowExportAndPersist() throws Exception {
        Path file = dir.resolve("logs/app.log");
        LoggingControlService service = new LoggingControlService(node, file);
        // A fresh node gives INFO to FILE with no warning.
        JSONObject state = service.snapshot(0);
        assertEquals("INFO", state.getString("level"));
        assertEquals("FILE", state.getString("output"));
        assertEquals("", state.getString("warning"));
        // The cursor from configure marks where the next snapshot starts, so only the debug line
        // logged after it is returned.
        long cursor = service.configure(new JSONObject().put("level", "DEBUG").put("output", "CONSOLE_AND_FILE")).getLong("cursor");
        LOG.debug("debug line shown");
        JSONObject live = service.snapshot(cursor);
        assertEquals(1, live.getJSONArray("entries").length());
        assertTrue(live.getJSONArray("entries").getJSONObject(0).getString("text").contains("debug line shown"));
        // The logs folder did not exist before, yet with CONSOLE_AND_FILE the line is written to
        // the file.
        assertTrue(Files.readString(file).contains("debug line shown"));
        String export = new String(service.export(), StandardCharsets.UTF_8);
        assertTrue(export.startsWith("# uRemoteManage: recent logging at DEBUG\n"));
        assertTrue(export.contains("debug line shown"));
        // A second service on the same node reads back the saved level and output.
        JSONObject again = new LoggingControlService(node, file).snapshot(0);
        assertEquals("DEBUG", again.getString("level"));
        assertEquals("CONSOLE_AND_FILE", again.getString("output"));
    }

    @Test void fileRollsAtLimitKeepingRetainedFiles() throws Exception {
        // Each line has over 2000 characters, past the 1024-byte limit, so the file rolls.
        // Afterwards app.log is under the limit, app.log.1 holds the last long line, and no
        // app.log.2 is kept.
        LoggingManager.configure(config(LogLevel.INFO, LogOutput.FILE, 1024, 2 << 20, false));
        Path file = dir.resolve("app.log");
        for (int i = 0; i < 3; i++) LOG.info("roll {} {}", i, "x".repeat(2000));
        LOG.info("after rolling");
        assertTrue(Files.size(file) < 1024);
        assertTrue(Files.readString(dir.resolve("app.log.1")).contains("roll 2"));
        assertFalse(Files.exists(dir.resolve("app.log.2")));
        assertEquals(file, LoggingManager.diagnosticFile().orElseThrow());
    }

    @Test void historyIsBoundedAndFollowsTheCursor() throws Exception {
        // The history holds at most 1000 characters, so 50 lines of over 60 characters cannot all
        // fit and older ones are dropped.
        LoggingManager.configure(config(LogLevel.INFO, LogOutput.CONSOLE, 1 << 20, 1000, false));
        for (int i = 0; i < 50; i++) LOG.info("line {} {}", i, "y".repeat(60));
        LiveSnapshot all = LoggingManager.liveSnapshot(0);
        assertTrue(all.entries().stream().mapToInt(e -> e.text().length()).sum() <= 1000);
        // oldest and cursor are the IDs of the first and last kept entries.
        assertEquals(all.oldest(), all.entries().get(0).id());
        assertEquals(all.cursor(), all.entries().get(all.entries().size() - 1).id());
        // The oldest kept entry still ends with its line separator.
        assertTrue(all.entries().get(0).text().endsWith("y" + System.lineSeparator()));
        LOG.info("next");
        LiveSnapshot next = LoggingManager.liveSnapshot(all.cursor());
        // IDs rise by one per event, so one new line moves the cursor by one.
        assertEquals(all.cursor() + 1, next.cursor());
        assertEquals(1, next.entries().size());
    }

    @Test void traceCaptureFillsHistoryButNotTheFile() throws Exception {
        // At WARN with capture on, both the trace and the info event reach the history, but the
        // file does not get the info line.
        LoggingManager.configure(config(LogLevel.WARN, LogOutput.FILE, 1 << 20, 2 << 20, true));
        long cursor = LoggingManager.liveSnapshot(0).cursor();
        LOG.trace("traced");
        LOG.info("informed");
        assertEquals(2, LoggingManager.liveSnapshot(cursor).entries().size());
        assertFalse(Files.readString(dir.resolve("app.log")).contains("informed"));
        // With capture off, the history follows the WARN level too, so an info line adds nothing.
        LoggingManager.configure(config(LogLevel.WARN, LogOutput.FILE, 1 << 20, 2 << 20, false));
        cursor = LoggingManager.liveSnapshot(0).cursor();
        LOG.info("informed again");
        assertTrue(LoggingManager.liveSnapshot(cursor).entries().isEmpty());
    }

    @Test void unwritableFileFallsBackToConsoleAndKeepsOtherAppenders() throws Exception {
        ListAppender<ILoggingEvent> foreign = new ListAppender<>();
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        foreign.setName("foreign");
        foreign.start();
        // An appender added by other code must still be attached after logging is set up again.
        root.addAppender(foreign);
        // A plain file named blocker sits where a folder is needed, so the log path under it
        // cannot be created.
        Files.writeString(dir.resolve("blocker"), "a file, not a folder");
        node.put("output", "FILE");
        LoggingControlService service = new LoggingControlService(node, dir.resolve("blocker/logs/app.log"));
        JSONObject state = service.snapshot(0);
        // The stored FILE output drops back to CONSOLE with a warning, and no diagnostic file is
        // reported.
        assertEquals("CONSOLE", state.getString("output"));
        assertTrue(state.getString("warning").startsWith("File logging could not start"));
        assertTrue(LoggingManager.diagnosticFile().isEmpty());
        // Asking for FILE again throws IOException and leaves console output in force.
        assertThrows(java.io.IOException.class, () -> service.configure(new JSONObject().put("level", "INFO").put("output", "FILE")));
        assertEquals(LogOutput.CONSOLE, LoggingManager.configuration().orElseThrow().output());
        assertTrue(root.isAttached(foreign));
        root.detachAppender(foreign);
    }
}
