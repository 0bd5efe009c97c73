package com.js.licensing;

import java.time.Instant;

/**
 * Replacement for the maker's licensing library: the signed fields of a licence. expiresAt is null
 * for a licence that does not expire, machineCode null for one bound to no machine.
 */
public record License(String licenseId, String productId, LicenseType type, String licensedTo, String customerEmail,
                      Instant issuedAt, Instant notBefore, Instant expiresAt, String machineCode) {
    public boolean isMachineBound() { return machineCode != null; }
}
