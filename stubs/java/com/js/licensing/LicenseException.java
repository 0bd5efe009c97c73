package com.js.licensing;

/** Replacement for the maker's licensing library: a licence check that cannot be made, with a user-readable message. */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) { super(message); }
}
