package com.js.base.logging;

/** Replacement for the maker's logging library: where log lines go besides the live history. */
public enum LogOutput {
    CONSOLE, FILE, CONSOLE_AND_FILE;

    public boolean includesFile() { return this != CONSOLE; }
    boolean includesConsole() { return this != FILE; }
}
