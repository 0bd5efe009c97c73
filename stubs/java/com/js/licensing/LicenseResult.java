package com.js.licensing;

/** Replacement for the maker's licensing library: a status, its message, and the licence when it is valid. */
public record LicenseResult(LicenseStatus status, License license, String message) {
    public static LicenseResult valid(License license) {
        return new LicenseResult(LicenseStatus.VALID, license, "License is valid.");
    }
    public static LicenseResult failure(LicenseStatus status, String message) { return new LicenseResult(status, null, message); }
    public boolean isValid() { return status == LicenseStatus.VALID; }
}
