package com.js.licensing;

import java.security.PublicKey;
import java.time.Clock;
import java.util.function.Supplier;

/** SKELETON */
public final class LicenseValidator {
    public LicenseValidator(PublicKey key, Clock clock, Supplier<String> machineCode, BindingPolicy policy) { }
    public LicenseResult validate(String token, String productId) { return LicenseResult.failure(LicenseStatus.INVALID, "TODO"); }
}
