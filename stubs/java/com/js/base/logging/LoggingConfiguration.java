package com.js.base.logging;

import java.nio.file.Path;

/**
 * Replacement for the maker's logging library: one complete logging setup. The file is written
 * only when the output includes it, rolled at maxFileBytes with retainedFiles kept in all (the
 * active file counts, at least one older file is kept). liveHistory keeps the recent lines in
 * memory up to liveHistoryBytes; captureTraceHistory lets TRACE and DEBUG lines into that history
 * even when the level is higher, while console and file still follow the level.
 */
public record LoggingConfiguration(LogLevel level, LogOutput output, Path file, long maxFileBytes, int retainedFiles,
                                   boolean liveHistory, long liveHistoryBytes, boolean captureTraceHistory) { }
