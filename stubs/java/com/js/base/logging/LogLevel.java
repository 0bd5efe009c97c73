package com.js.base.logging;

/** SKELETON */
public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
