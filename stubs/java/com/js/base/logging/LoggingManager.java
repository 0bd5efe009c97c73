package com.js.base.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.Duration;
import ch.qos.logback.core.util.FileSize;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.LoggerFactory;

/**
 * Replacement for the maker's logging library: sets up logback's root logger at run time. The
 * appenders named console, file and live-history are this class's own and are replaced on every
 * configure (the startup console of logback.xml carries the name console); other appenders, such
 * as the desktop notifications, stay attached.
 */
public final class LoggingManager {
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %logger{36} - %msg%n";
    private static final List<String> OWN = List.of("console", "file", "live-history");
    private static LoggingConfiguration configuration;
    /** Kept across configures, so ids keep rising and the live view keeps its lines. */
    private static RingBufferAppender history;

    private LoggingManager() { }

    /**
     * The file is opened before anything changes. If it cannot be, this throws and the previous
     * configuration stays in force. With trace capture the root logger lets every event through,
     * and console and file drop those below the level themselves.
     */
    public static synchronized void configure(LoggingConfiguration config) throws IOException {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        List<Appender<ILoggingEvent>> fresh = new ArrayList<>();
        if (config.output().includesFile()) fresh.add(fileAppender(config, context));
        if (config.output().includesConsole()) fresh.add(start(new ConsoleAppender<>(), "console", config.level(), context));
        boolean capture = config.liveHistory() && config.captureTraceHistory();
        Level level = config.level().logback();
        if (config.liveHistory()) {
            if (history == null) {
                history = new RingBufferAppender(PATTERN);
                history.setContext(context);
                history.setName("live-history");
                history.start();
            }
            history.limit(capture ? Level.TRACE : level, config.liveHistoryBytes());
            fresh.add(history);
        }
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        List<Appender<ILoggingEvent>> old = new ArrayList<>();
        root.iteratorForAppenders().forEachRemaining(appender -> {
            if (OWN.contains(appender.getName()) && !fresh.contains(appender)) old.add(appender);
        });
        fresh.forEach(root::addAppender);
        for (Appender<ILoggingEvent> appender : old) {
            root.detachAppender(appender);
            appender.stop();
        }
        if (!config.liveHistory()) history = null;
        root.setLevel(capture ? Level.TRACE : level);
        configuration = config;
    }

    private static Appender<ILoggingEvent> fileAppender(LoggingConfiguration config, LoggerContext context) throws IOException {
        Path file = config.file().toAbsolutePath();
        // Checked here because logback reports a file it cannot open only in its status list.
        Files.createDirectories(file.getParent());
        Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND).close();
        // Logback refuses a file or pattern that an earlier appender named "file" registered; that
        // appender is this class's previous one, replaced below.
        for (String map : List.of(CoreConstants.FA_FILENAME_COLLISION_MAP, CoreConstants.RFA_FILENAME_PATTERN_COLLISION_MAP)) {
            if (context.getObject(map) instanceof Map<?, ?> names) names.remove("file");
        }
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setFile(file.toString());
        FixedWindowRollingPolicy rolling = new FixedWindowRollingPolicy();
        rolling.setContext(context);
        rolling.setParent(appender);
        rolling.setFileNamePattern(file + ".%i");
        rolling.setMinIndex(1);
        rolling.setMaxIndex(Math.max(1, config.retainedFiles() - 1));
        rolling.start();
        SizeBasedTriggeringPolicy<ILoggingEvent> trigger = new SizeBasedTriggeringPolicy<>();
        trigger.setContext(context);
        trigger.setMaxFileSize(new FileSize(config.maxFileBytes()));
        // The size is looked at on every event; logback's default looks once a minute.
        trigger.setCheckIncrement(Duration.buildByMilliseconds(0));
        trigger.start();
        appender.setRollingPolicy(rolling);
        appender.setTriggeringPolicy(trigger);
        start(appender, "file", config.level(), context);
        if (!appender.isStarted()) throw new IOException("Log file could not be opened: " + file);
        return appender;
    }

    private static <A extends OutputStreamAppender<ILoggingEvent>> A start(A appender, String name, LogLevel level, LoggerContext context) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        encoder.start();
        ThresholdFilter filter = new ThresholdFilter();
        filter.setLevel(level.name());
        filter.start();
        appender.setContext(context);
        appender.setName(name);
        appender.setEncoder(encoder);
        appender.addFilter(filter);
        appender.start();
        return appender;
    }

    public static synchronized Optional<LoggingConfiguration> configuration() { return Optional.ofNullable(configuration); }

    /** Entries after the given id; with no live history, none and the cursor as given. */
    public static synchronized RingBufferAppender.LiveSnapshot liveSnapshot(long after) {
        return history == null ? new RingBufferAppender.LiveSnapshot(List.of(), after, 0) : history.snapshot(after);
    }

    /** The log file being written, empty when the output has no file. */
    public static synchronized Optional<Path> diagnosticFile() {
        return configuration != null && configuration.output().includesFile()
                ? Optional.of(configuration.file()) : Optional.empty();
    }

    /** Flushes and closes every appender by stopping logback's context; later events go nowhere. */
    public static synchronized void shutdown() {
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
        configuration = null;
        history = null;
    }
}
