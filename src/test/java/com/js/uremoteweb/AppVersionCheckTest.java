/*
 * Exercises AppVersionCheck through two system properties: uremote.update.url names the manifest
 * to read and uremote.update.preview asks for a simulated update. firstResult starts a check,
 * polls its snapshot until a result appears or about 5 seconds pass (100 rounds of 50 ms), and
 * closes the check before returning. The properties are cleared after every test so one test's
 * setting cannot leak into the next.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppVersionCheckTest {
    @AfterEach
    void restore() {
        System.clearProperty("uremote.update.url");
        System.clearProperty("uremote.update.preview");
    }

    @Test
    void newerManifestOffersUpdate(@TempDir Path dir) throws Exception {
        // A file URI lets the check read a local manifest; the download link uses the reserved
        // .invalid name, so it is compared, never opened.
        Path manifest = Files.writeString(dir.resolve("update.json"),
                "{\"version\":\"1.2.0\",\"message\":\"Faster\",\"downloadUrl\":\"https://example.invalid/get\"}");
        System.setProperty("uremote.update.url", manifest.toUri().toString());
        AppVersionCheck.Snapshot snapshot = firstResult();
        // Passes only while 1.2.0 is newer than the running version.
        assertTrue(AppVersionCheck.updateAvailable(snapshot));
        assertEquals("1.2.0", snapshot.result().latestVersion());
        assertEquals("Faster", snapshot.result().message());
        assertEquals(URI.create("https://example.invalid/get"), snapshot.result().downloadUrl());
    }

    @Test
    void previewSimulatesUpdateWithoutFetching() throws Exception {
        // The manifest path does not exist, so an offered update here can only come from the
        // preview setting.
        System.setProperty("uremote.update.url", "file:/no/such/manifest.json");
        System.setProperty("uremote.update.preview", "spring");
        AppVersionCheck.Snapshot snapshot = firstResult();
        assertTrue(AppVersionCheck.updateAvailable(snapshot));
        assertEquals("spring", snapshot.previewScenario());
        // The simulated message names the preview scenario.
        assertTrue(snapshot.result().message().contains("spring"));
    }

    @Test
    void noSnapshotOrNoResultIsNoUpdate() {
        // A null snapshot counts as no update rather than failing.
        assertFalse(AppVersionCheck.updateAvailable(null));
        try (AppVersionCheck check = new AppVersionCheck()) {
            // A check that was never started still has a snapshot, but without a result, which
            // also means no update.
            assertFalse(AppVersionCheck.updateAvailable(check.snapshot()));
        }
    }

    private static AppVersionCheck.Snapshot firstResult() throws InterruptedException {
        try (AppVersionCheck check = new AppVersionCheck()) {
            check.start();
            for (int i = 0; i < 100 && check.snapshot().result() == null; i++) Thread.sleep(50);
            // Returns the snapshot even when no result came in time, so the caller's assertions
            // then fail on a null result.
            return check.snapshot();
        }
    }
}
