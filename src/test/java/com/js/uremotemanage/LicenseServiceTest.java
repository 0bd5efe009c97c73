/*
 * Tests LicenseService against beta license tokens that are signed here with a fresh EC key pair.
 * A token is a base64url JSON payload and a base64url ECDSA signature joined by a dot. A settable
 * clock lets the test move time to expiry. Storage is a file whose parent folders do not exist
 * yet. Without a supplied key the service reports a configuration error and refuses activation.
 */
package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.*;

import com.js.licensing.FileLicenseStorage;
import com.js.licensing.PublicKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest {
    @TempDir Path dir;
    /**
     * Mutable so a test can move time; the clock below reads it on every call.
     */
    private Instant now = Instant.parse("2025-06-01T12:00:00Z");
    private final Clock clock = new Clock() {
        @Override public Instant instant() { return now; }
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
    };

    @Test void withoutShippedKeyRefusesControl() {
        String home = System.getProperty("user.home");
        // Redirects user.home to the temp folder for this test only; the finally block restores
        // it.
        System.setProperty("user.home", dir.toString());
        try (LicenseService service = new LicenseService()) {
            assertFalse(service.controlAllowed());
            assertEquals("Beta key: Configuration error", service.trayLabel());
            assertEquals("CONFIGURATION_ERROR", service.snapshot().getString("status"));
            IOException e = assertThrows(IOException.class, () -> service.activate("anything"));
            assertEquals("The trusted public key is missing or invalid. Reinstall the app.", e.getMessage());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test void betaKeyRules() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        // Wraps the DER-encoded public key in PEM armor so it is loaded through
        // PublicKeys.fromPem.
        PublicKey key = PublicKeys.fromPem("-----BEGIN PUBLIC KEY-----\n"
            + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        Path file = dir.resolve("a/b/license.txt");
        FileLicenseStorage storage = new FileLicenseStorage(file);
        Instant expires = now.plus(Duration.ofHours(1));
        // Valid from one minute ago until one hour ahead.
        String beta = token(pair, "BETA", now.minusSeconds(60), expires);

        try (LicenseService service = new LicenseService(key, storage, clock)) {
            assertFalse(service.controlAllowed());
            assertTrue(service.activate(beta).getBoolean("activationAccepted"));
            assertEquals(beta, Files.readString(file));
            assertEquals("BETA", service.snapshot().getString("type"));

            // A correctly signed DEVELOPMENT token is refused for its type alone.
            assertRefused(service, token(pair, "DEVELOPMENT", now, null), "WRONG_LICENSE_TYPE");
            String other = token(pair, "BETA", now, null);
            // Joins the other token's payload to beta's signature, so the signature no longer
            // matches the payload.
            assertRefused(service, other.substring(0, other.indexOf('.')) + beta.substring(beta.indexOf('.')), "INVALID_SIGNATURE");
            // Expires exactly now, so expiry at the current instant already counts as expired.
            assertRefused(service, token(pair, "BETA", now.minusSeconds(120), now), "EXPIRED");
            assertRefused(service, token(pair, "BETA", now.plusSeconds(1), null), "NOT_YET_VALID");
            // None of the refused tokens replaced the stored beta token or took away control.
            assertEquals(beta, Files.readString(file));
            assertTrue(service.controlAllowed());
        }
        // A new service over the same storage reloads the stored token at start.
        try (LicenseService restarted = new LicenseService(key, storage, clock)) {
            assertTrue(restarted.controlAllowed());
            assertEquals("Beta registered to: Ada Tester · L-1", restarted.trayLabel());
            // Moving the clock to the expiry instant withdraws control without a restart.
            now = expires;
            assertFalse(restarted.controlAllowed());
            assertEquals("EXPIRED", restarted.snapshot().getString("status"));
            assertThrows(IOException.class, restarted::requireControl);
        }
    }

    private static void assertRefused(LicenseService service, String token, String status) throws IOException {
        JSONObject answer = service.activate(token);
        assertFalse(answer.getBoolean("activationAccepted"));
        assertEquals(status, answer.getString("activationStatus"));
    }

    /**
     * A null expiry is written as JSON null, and issuedAt always equals notBefore.
     */
    private static String token(KeyPair pair, String type, Instant notBefore, Instant expiresAt) throws Exception {
        byte[] payload = new JSONObject().put("licenseId", "L-1").put("productId", "uRemoteManage").put("type", type)
            .put("licensedTo", "Ada Tester").put("customerEmail", "ada@example.com").put("issuedAt", notBefore.toString())
            .put("notBefore", notBefore.toString()).put("expiresAt", expiresAt == null ? JSONObject.NULL : expiresAt.toString())
            .put("machineCode", JSONObject.NULL).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // Base64url contains no dot, so the dot is the only separator.
        return url.encodeToString(payload) + "." + url.encodeToString(signer.sign());
    }
}
