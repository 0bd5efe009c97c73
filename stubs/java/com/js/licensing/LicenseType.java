package com.js.licensing;

/** SKELETON */
public enum LicenseType { BETA, DEVELOPMENT, STANDARD }
