/*
 * Checks that DesktopInstanceLock refuses a second holder of the same lock file, even through a
 * path with a dot segment. Closing twice must be allowed, and the lock can be taken again once
 * closed.
 */
package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DesktopInstanceLockTest {
    @Test void secondAcquireIsRefusedUntilClosed() throws Exception {
        Path path = Files.createTempDirectory("uremote-lock").resolve("desktop.lock");
        DesktopInstanceLock lock = DesktopInstanceLock.tryAcquire(path);
        assertNotNull(lock);
        assertNull(DesktopInstanceLock.tryAcquire(path.getParent().resolve(".").resolve("desktop.lock")));
        lock.close();
        lock.close();
        try (DesktopInstanceLock again = DesktopInstanceLock.tryAcquire(path)) { assertNotNull(again); }
    }
}
