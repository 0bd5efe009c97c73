package com.js.base.logging;

/** SKELETON */
public enum LogOutput { CONSOLE, FILE, CONSOLE_AND_FILE; public boolean includesFile() { return this != CONSOLE; } }
