/*
 * Tests how VersionChecker orders version strings and how it reads an update manifest given as a
 * URI. Ordering covers numeric parts, trailing zeros, suffixes after a dash, and a version with no
 * digits. Reading covers a manifest with only a version, manifests with no version or no JSON, and
 * sources that cannot be reached, which must all throw IOException.
 */
package com.js.base.version;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionCheckerTest {
    @Test
    void comparesNumericPartsThenSuffix() {
        // Parts compare as numbers, not text, so 10 is above 9.
        assertTrue(VersionChecker.compare("1.10", "1.9") > 0);
        // A missing trailing part counts as zero.
        assertEquals(0, VersionChecker.compare("1.0", "1.0.0"));
        assertTrue(VersionChecker.compare("1.0.1", "1.0") > 0);
        // A suffix ranks below the same version without one, but numeric parts decide first, as
        // the next line shows.
        assertTrue(VersionChecker.compare("1.2-beta", "1.2") < 0);
        assertTrue(VersionChecker.compare("1.2-beta", "1.1.9") > 0);
        // Beta2 against beta1 still sorts after, so letter case alone does not decide the order.
        assertTrue(VersionChecker.compare("1.2-Beta2", "1.2-beta1") > 0);
        assertTrue(VersionChecker.compare("0.0.1", "dev") > 0);
    }

    @Test
    void optionalFieldsAndMissingVersion(@TempDir Path dir) throws Exception {
        // Installed 1.0.0 equals the manifest's 1.0, so no update is offered; the absent message
        // reads as empty and the absent download URL as null.
        VersionChecker.Result same = VersionChecker.check(write(dir, "{\"version\":\"1.0\"}"), "1.0.0");
        assertFalse(same.updateAvailable());
        assertEquals("", same.message());
        assertNull(same.downloadUrl());
        assertThrows(IOException.class, () -> VersionChecker.check(write(dir, "{\"message\":\"x\"}"), "1.0"));
        assertThrows(IOException.class, () -> VersionChecker.check(write(dir, "not json"), "1.0"));
    }

    @Test
    void unreachableManifestFails(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a port with nothing listening, so the
        // HTTP request is refused.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        URI closed = URI.create("http://127.0.0.1:" + port + "/update.json");
        assertThrows(IOException.class, () -> VersionChecker.check(closed, "1.0"));
        assertThrows(IOException.class, () -> VersionChecker.check(dir.resolve("none.json").toUri(), "1.0"));
    }

    private static URI write(Path dir, String json) throws IOException {
        return Files.writeString(Files.createTempFile(dir, "m", ".json"), json).toUri();
    }
}
