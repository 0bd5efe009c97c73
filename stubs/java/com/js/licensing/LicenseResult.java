package com.js.licensing;

/** SKELETON */
public record LicenseResult(LicenseStatus status, License license, String message) {
    public static LicenseResult failure(LicenseStatus status, String message) { return new LicenseResult(status, null, message); }
    public boolean isValid() { return status == LicenseStatus.VALID; }
}
