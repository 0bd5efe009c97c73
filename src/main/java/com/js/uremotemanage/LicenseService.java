/*
 * Decides whether device control is allowed by validating a signed license token against a bundled
 * public key, accepting only BETA licenses for this product. The last validation result lives in a
 * volatile field. The constructor fills it once, start schedules refreshes from storage every five
 * seconds, and activate replaces it after saving a newly accepted token. Readers such as
 * controlAllowed, snapshot and trayLabel recheck the validity window against the clock on each
 * call, so expiry takes effect between refreshes. close stops the refresh thread and makes control
 * refused.
 */
package com.js.uremotemanage;

import com.js.licensing.BindingPolicy;
import com.js.licensing.FileLicenseStorage;
import com.js.licensing.License;
import com.js.licensing.LicenseException;
import com.js.licensing.LicenseResult;
import com.js.licensing.LicenseStatus;
import com.js.licensing.LicenseStorage;
import com.js.licensing.LicenseType;
import com.js.licensing.LicenseValidator;
import com.js.licensing.PublicKeys;
import com.js.uremoteweb.AppInfo;
import com.js.uremoteweb.LicenseBackend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Trusted-key beta gate. */
public final class LicenseService implements LicenseBackend, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseService.class);

    /**
     * Used both by the validator and by current for the time-window recheck, so a fixed clock can
     * be passed in.
     */
    private final Clock clock;
    private final LicenseStorage storage;
    private final LicenseValidator validator;
    /**
     * Non-null exactly when no key loaded; then validator is null and every refresh reports a
     * storage error with this text.
     */
    private final String configurationError;
    /**
     * A daemon thread, so the scheduler does not keep the JVM alive.
     */
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "license-status");
        thread.setDaemon(true);
        return thread;
    });
    private volatile LicenseResult result =
        LicenseResult.failure(LicenseStatus.NOT_FOUND, "No license installed.");
    private boolean started;
    private volatile boolean closed;

    public LicenseService() {
        this(trustedKey(), new FileLicenseStorage(defaultPath()), Clock.systemUTC());
    }

    LicenseService(PublicKey key, LicenseStorage storage, Clock clock) {
        this.storage = Objects.requireNonNull(storage);
        this.clock = Objects.requireNonNull(clock);
        this.configurationError = key == null
            ? "The trusted public key is missing or invalid. Reinstall the app."
            : null;
        // The machine-code supplier throws, so no machine code is ever provided; the policy passed
        // alongside it permits unbound beta licenses.
        this.validator = key == null ? null
            : new LicenseValidator(key, clock,
                () -> {
                    throw new LicenseException("Beta access does not use a machine code");
                },
                BindingPolicy.ALLOW_UNBOUND_DEVELOPMENT_AND_BETA);
        // Runs before start, so the first status comes from storage rather than staying at the
        // not-found default.
        refresh();
    }

    /** Product-specific gate that accepts only personal beta entitlements. */
    private LicenseResult validate(String token) {
        LicenseResult candidate = validator.validate(token, "uRemoteManage");
        // Any other valid type is turned into a wrong-type failure, so only BETA tokens pass.
        if (candidate.isValid() && candidate.license().type() != LicenseType.BETA) {
            return LicenseResult.failure(LicenseStatus.WRONG_LICENSE_TYPE,
                "A personal BETA key is required. Request one using your name and email.");
        }
        return candidate;
    }

    private static PublicKey trustedKey() {
        try (InputStream input = LicenseService.class.getResourceAsStream(
            "/licensing/verification.public.pem")) {
            // A missing resource or a load failure yields null, which the constructor turns into a
            // configuration error.
            if (input == null) return null;
            return PublicKeys.fromPem(new String(input.readAllBytes(), StandardCharsets.US_ASCII));
        } catch (IOException | GeneralSecurityException e) {
            LOG.error("Trusted license public key could not be loaded", e);
            return null;
        }
    }

    public static Path defaultPath() {
        // On Mac OS X the root is ~/Library/Application Support. On Windows with APPDATA unset it
        // is the home AppData/Roaming folder. Other systems use ~/.local/share.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path home = Path.of(System.getProperty("user.home"));
        Path root;
        if (os.startsWith("mac")) root = home.resolve("Library/Application Support");
        else if (os.startsWith("windows")) {
            String appData = System.getenv("APPDATA");
            root = appData == null || appData.isBlank()
                ? home.resolve("AppData/Roaming") : Path.of(appData);
        } else root = home.resolve(".local/share");
        return root.resolve("ExampleStudio/uRemoteManage/license.txt");
    }

    /**
     * Calling it again has no further effect. The first refresh runs 5 seconds after the first
     * call, and each later one 5 seconds after the previous run ends. Throws once the service is
     * closed.
     */
    public synchronized void start() {
        if (closed) throw new IllegalStateException("License service is closed");
        if (!started) {
            started = true;
            monitor.scheduleWithFixedDelay(this::refresh, 5, 5, TimeUnit.SECONDS);
        }
    }

    synchronized void refresh() {
        if (closed) return;
        LicenseResult previous = result;
        if (validator == null) {
            result = LicenseResult.failure(LicenseStatus.STORAGE_ERROR, configurationError);
        } else try {
            // An empty store passes null to the validator, whose result is stored as is.
            result = validate(storage.load().orElse(null));
        } catch (IOException | RuntimeException e) {
            result = LicenseResult.failure(LicenseStatus.STORAGE_ERROR,
                "The saved license could not be read. Check file permissions.");
            LOG.warn("Saved license could not be read: {}", e.toString());
        }
        // Logs only when the status changes, so the five-second refresh stays quiet.
        if (previous.status() != result.status()) {
            LOG.info("License status: {}", result.status());
        }
    }

    /**
     * Rechecks a stored valid result against the current time. A license whose notBefore is still
     * ahead is not yet valid. One whose expiresAt equals or precedes now is expired; for example,
     * expiresAt 12:00 read at exactly 12:00 counts as expired. Invalid results are returned
     * unchanged.
     */
    private LicenseResult current() {
        LicenseResult current = result;
        if (!current.isValid()) return current;
        Instant now = clock.instant();
        if (now.isBefore(current.license().notBefore())) {
            return LicenseResult.failure(LicenseStatus.NOT_YET_VALID, "License is not yet valid.");
        }
        if (current.license().expiresAt() != null
                && !now.isBefore(current.license().expiresAt())) {
            return LicenseResult.failure(LicenseStatus.EXPIRED,
                "License expired. Request a renewal or enter another key.");
        }
        return current;
    }

    public boolean controlAllowed() {
        // Reads closed first, so after close control is refused even though the last result
        // remains.
        return !closed && current().isValid();
    }

    public void requireControl() throws IOException {
        if (!controlAllowed()) {
            throw new IOException("Beta key required: " + current().message());
        }
    }

    public JSONObject snapshot() {
        // Status reads CONFIGURATION_ERROR whenever the key failed to load; license details are
        // added only for a currently valid result.
        LicenseResult current = current();
        JSONObject json = new JSONObject()
            .put("enabled", true)
            .put("enforced", true)
            .put("allowed", controlAllowed())
            .put("status", configurationError != null ? "CONFIGURATION_ERROR"
                : current.status().name())
            .put("message", current.message())
            .put("productId", LicenseConfiguration.PRODUCT_ID)
            .put("version", AppInfo.version())
            .put("requestEmail", LicenseConfiguration.REQUEST_EMAIL);
        if (current.isValid()) {
            License license = current.license();
            json.put("licenseId", license.licenseId())
                .put("licensedTo", license.licensedTo())
                .put("customerEmail", license.customerEmail())
                .put("type", license.type().name())
                .put("issuedAt", license.issuedAt().toString())
                .put("notBefore", license.notBefore().toString())
                .put("expiresAt", license.expiresAt() == null ? JSONObject.NULL
                    : license.expiresAt().toString())
                .put("machineBound", license.isMachineBound());
        }
        return json;
    }

    /** Verifies before replacing the persisted key. */
    public synchronized JSONObject activate(String token) throws IOException {
        if (closed) throw new IOException("License service is closed.");
        if (validator == null) throw new IOException(configurationError);
        // A rejected token leaves both storage and the current result untouched and is reported
        // through the activation fields.
        LicenseResult candidate = validate(token);
        if (!candidate.isValid()) {
            return snapshot()
                .put("activationAccepted", false)
                .put("activationError", candidate.message())
                .put("activationStatus", candidate.status().name());
        }
        // Saved before the result is swapped, so a failed save throws and leaves the previous
        // state in place.
        storage.save(token);
        result = candidate;
        LOG.info("License activated: {} | {} | {}", candidate.license().licenseId(),
            candidate.license().type(), candidate.license().licensedTo());
        return snapshot().put("activationAccepted", true);
    }

    /**
     * A valid license shows its holder and id; otherwise the status maps to a short word, with a
     * configuration error taking priority.
     */
    public String trayLabel() {
        LicenseResult current = current();
        if (current.isValid()) {
            return "Beta registered to: " + current.license().licensedTo()
                + " · " + current.license().licenseId();
        }
        LicenseStatus status = current().status();
        return "Beta key: " + (configurationError != null ? "Configuration error"
            : status == LicenseStatus.VALID ? "Active"
            : status == LicenseStatus.EXPIRED ? "Expired"
            : status == LicenseStatus.NOT_FOUND ? "Not activated" : "Invalid");
    }

    /**
     * shutdownNow interrupts a running refresh, and later refresh calls return at once because
     * closed is set.
     */
    @Override public synchronized void close() {
        closed = true;
        monitor.shutdownNow();
    }
}
