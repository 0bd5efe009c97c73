package com.js.licensing;

import java.time.Instant;

/** SKELETON */
public record License(String licenseId, String productId, LicenseType type, String licensedTo, String customerEmail,
                      Instant issuedAt, Instant notBefore, Instant expiresAt, String machineCode) {
    public boolean isMachineBound() { return machineCode != null; }
}
