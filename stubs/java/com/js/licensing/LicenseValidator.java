package com.js.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Replacement for the maker's licensing library: checks a licence key. A key is
 * base64url(JSON payload) "." base64url(signature), signed over the payload bytes with
 * SHA256withECDSA for an EC key or Ed25519 for an Ed25519 key. The payload holds licenseId,
 * productId, type, licensedTo, customerEmail, issuedAt, notBefore, expiresAt (or null) and
 * machineCode (or null); times are ISO-8601 instants.
 */
public final class LicenseValidator {
    private final PublicKey key;
    private final String algorithm;
    private final Clock clock;
    private final Supplier<String> machineCode;
    private final BindingPolicy policy;

    /** machineCode is asked only for machine-bound licences and may throw LicenseException. */
    public LicenseValidator(PublicKey key, Clock clock, Supplier<String> machineCode, BindingPolicy policy) {
        this.key = Objects.requireNonNull(key);
        this.algorithm = switch (key.getAlgorithm()) {
            case "EC" -> "SHA256withECDSA";
            case "EdDSA", "Ed25519" -> "Ed25519";
            default -> throw new IllegalArgumentException("Unsupported key algorithm: " + key.getAlgorithm());
        };
        this.clock = Objects.requireNonNull(clock);
        this.machineCode = Objects.requireNonNull(machineCode);
        this.policy = Objects.requireNonNull(policy);
    }

    /**
     * The signature is checked before any field is read. notBefore is inclusive and expiresAt
     * exclusive. A machine-bound licence must match machineCode; an unbound one passes only as the
     * policy allows.
     */
    public LicenseResult validate(String token, String productId) {
        if (token == null || token.isBlank()) return LicenseResult.failure(LicenseStatus.NOT_FOUND, "No license installed.");
        License license;
        try {
            String[] parts = token.strip().split("\\.", -1);
            if (parts.length != 2) return malformed();
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            if (!signed(payload, Base64.getUrlDecoder().decode(parts[1]))) {
                return LicenseResult.failure(LicenseStatus.INVALID_SIGNATURE, "The license key signature is not valid.");
            }
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            license = new License(json.getString("licenseId"), json.getString("productId"),
                LicenseType.valueOf(json.getString("type")), json.getString("licensedTo"), json.getString("customerEmail"),
                Instant.parse(json.getString("issuedAt")), Instant.parse(json.getString("notBefore")),
                json.isNull("expiresAt") ? null : Instant.parse(json.getString("expiresAt")),
                json.isNull("machineCode") ? null : json.getString("machineCode"));
        } catch (GeneralSecurityException | RuntimeException e) {
            // Bad Base64, bad JSON, a missing field or an unknown type.
            return malformed();
        }
        if (!license.productId().equals(productId)) {
            return LicenseResult.failure(LicenseStatus.WRONG_PRODUCT, "This license key is for another product.");
        }
        Instant now = clock.instant();
        if (now.isBefore(license.notBefore())) return LicenseResult.failure(LicenseStatus.NOT_YET_VALID, "License is not yet valid.");
        if (license.expiresAt() != null && !now.isBefore(license.expiresAt())) {
            return LicenseResult.failure(LicenseStatus.EXPIRED, "License expired. Request a renewal or enter another key.");
        }
        if (license.isMachineBound()) {
            String code;
            try {
                code = machineCode.get();
            } catch (LicenseException e) {
                return LicenseResult.failure(LicenseStatus.MACHINE_MISMATCH, e.getMessage());
            }
            if (!license.machineCode().equals(code)) {
                return LicenseResult.failure(LicenseStatus.MACHINE_MISMATCH, "This license key is for another computer.");
            }
        } else if (!policy.allowsUnbound(license.type())) {
            return LicenseResult.failure(LicenseStatus.MACHINE_BINDING_REQUIRED, "This license key must be bound to a computer.");
        }
        return LicenseResult.valid(license);
    }

    /** A signature of the wrong shape counts as a bad signature. */
    private boolean signed(byte[] payload, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(payload);
        try {
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    private static LicenseResult malformed() {
        return LicenseResult.failure(LicenseStatus.INVALID, "The license key is malformed. Paste the whole key.");
    }
}
