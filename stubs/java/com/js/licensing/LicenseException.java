package com.js.licensing;

/** SKELETON */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) { super(message); }
}
