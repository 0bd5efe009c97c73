package com.js.base.logging;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** SKELETON */
public final class LoggingManager {
    private static LoggingConfiguration configuration;
    public static synchronized void configure(LoggingConfiguration config) throws IOException { configuration = config; }
    public static synchronized Optional<LoggingConfiguration> configuration() { return Optional.ofNullable(configuration); }
    public static RingBufferAppender.LiveSnapshot liveSnapshot(long after) { return new RingBufferAppender.LiveSnapshot(List.of(), after, 0); }
    public static Optional<Path> diagnosticFile() { return Optional.empty(); }
    public static void shutdown() { }
}
