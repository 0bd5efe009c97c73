/*
 * Keeps one desktop instance per lock file by holding an OS file lock for the process lifetime. A
 * static set of held paths catches a second acquire within the same JVM. tryAcquire returns null
 * rather than throwing when another holder exists, and close releases both the lock and the set
 * entry.
 */
package com.js.uremotemanage;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/** Cross-process and in-process lock that prevents two desktop instances for one user. */
final class DesktopInstanceLock implements AutoCloseable {
    /**
     * Guarded by the class monitor, which both tryAcquire and close take.
     */
    private static final Set<Path> HELD = new HashSet<>();

    private final Path path;
    private final FileChannel channel;
    private final FileLock lock;

    private DesktopInstanceLock(Path path, FileChannel channel, FileLock lock) {
        this.path = path;
        this.channel = channel;
        this.lock = lock;
    }

    static Path defaultPath() {
        return Path.of(System.getProperty("user.home"), ".uremotemanage", "desktop.lock");
    }

    static synchronized DesktopInstanceLock tryAcquire(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        // Resolving the parent to its real path makes different spellings of one location map to
        // the same set entry.
        path = path.toAbsolutePath().getParent().toRealPath().resolve(path.getFileName());
        if (HELD.contains(path)) return null;
        FileChannel channel = FileChannel.open(path,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            FileLock lock = channel.tryLock();
            // Null means another process holds the lock; the channel is closed so no handle is
            // left open.
            if (lock == null) {
                channel.close();
                return null;
            }
            HELD.add(path);
            return new DesktopInstanceLock(path, channel, lock);
        } catch (IOException | RuntimeException failure) {
            try {
                channel.close();
            } catch (IOException closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (DesktopInstanceLock.class) {
            // A closed channel marks an earlier close, which makes repeat calls harmless.
            if (!channel.isOpen()) return;
            try {
                if (lock.isValid()) lock.release();
            } finally {
                try {
                    channel.close();
                } finally {
                    HELD.remove(path);
                }
            }
        }
    }
}
