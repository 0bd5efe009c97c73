package com.js.base.logging;

import ch.qos.logback.classic.Level;

/** Replacement for the maker's logging library: the levels a user can choose, from most to least detail. */
public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR;

    /** The logback level of the same name. */
    Level logback() { return Level.toLevel(name()); }
}
