/*
 * Keeps a volatile Snapshot that other threads read without locking, refreshed by check on a
 * scheduled daemon thread. start schedules check. check gets a result from VersionChecker or
 * builds a simulated one, and every run, failed or not, replaces the snapshot. close stops the
 * timer, after which start schedules nothing.
 */
package com.js.uremoteweb;

import com.js.base.version.VersionChecker;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks for a newer version at start() and every six hours after that, on one daemon thread. The
 * manifest address is {@code uremote.update.url}, the maker's address otherwise. When
 * {@code uremote.update.preview} is set, each check simulates an update instead of fetching.
 */
public final class AppVersionCheck implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AppVersionCheck.class);
    private static final String DEFAULT_URL = "https://example-studio.example/uremotemanage/update.json";
    private static final long PERIOD_HOURS = 6;
    /**
     * source, current and preview are read once at construction, so changing the properties later
     * does not affect this instance.
     */
    private final String source = System.getProperty("uremote.update.url", DEFAULT_URL);
    private final String current = AppInfo.version();
    private final String preview = System.getProperty("uremote.update.preview");
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "update-check");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds a null result until check first runs, so updateAvailable is false at the start.
     */
    private volatile Snapshot snapshot = new Snapshot(current, null, preview);

    /** previewScenario is the value of uremote.update.preview, null in a normal run. */
    public record Snapshot(String currentVersion, VersionChecker.Result result, String previewScenario) { }

    /** Does nothing after close(). */
    public synchronized void start() {
        // An initial delay of 0 runs the first check at once, and each later run starts six hours
        // after the previous one ends. check catches its own exceptions, so a failure never
        // cancels the schedule.
        if (!timer.isShutdown()) timer.scheduleWithFixedDelay(this::check, 0, PERIOD_HOURS, TimeUnit.HOURS);
    }

    /** Has a null result until the first check ends, and after a failed one. */
    public Snapshot snapshot() {
        return snapshot;
    }

    public static boolean updateAvailable(Snapshot snapshot) {
        return snapshot != null && snapshot.result() != null && snapshot.result().updateAvailable();
    }

    /** A failed check is logged and replaces any earlier result, so no update stays shown. */
    private void check() {
        VersionChecker.Result result = null;
        try {
            // In preview mode no network request is made.
            result = preview != null ? simulated() : VersionChecker.check(URI.create(source), current);
            LOG.info("Update check: latest {}, current {}, update {}", result.latestVersion(), current,
                    result.updateAvailable() ? "available" : "not available");
        } catch (Exception ex) {
            LOG.warn("Update check against {} failed: {}", source, ex.toString());
        }
        // The assignment sits outside the try, so a failure stores a null result.
        snapshot = new Snapshot(current, result, preview);
    }

    /** One more than the current version's last number; 1.0 when the current one has no number. */
    private VersionChecker.Result simulated() {
        String next = "1.0";
        // Example: 1.4.2-beta splits into 1.4. and 2, so next becomes 1.4.3. dev has no leading
        // digits and keeps 1.0. A run of digits too large for a long throws NumberFormatException,
        // and check treats that as a failed check.
        Matcher number = Pattern.compile("^((?:\\d+\\.)*)(\\d+)").matcher(current);
        if (number.find()) next = number.group(1) + (Long.parseLong(number.group(2)) + 1);
        return new VersionChecker.Result(true, next, "Simulated update for the preview scenario \""
                + preview + "\".", URI.create(DEFAULT_URL).resolve("./"));
    }

    @Override
    public synchronized void close() {
        // shutdownNow interrupts a check in progress, and isShutdown then turns later start calls
        // into no-ops.
        timer.shutdownNow();
    }
}
