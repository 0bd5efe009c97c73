package com.js.base.logging;

import java.nio.file.Path;

/** SKELETON */
public record LoggingConfiguration(LogLevel level, LogOutput output, Path file, long maxFileBytes, int retainedFiles,
                                   boolean liveHistory, long liveHistoryBytes, boolean captureTraceHistory) { }
