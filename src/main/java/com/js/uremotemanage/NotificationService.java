/*
 * Polls the remote backend every 250 ms on one daemon thread and turns each state reading into a
 * NotificationTracker snapshot. The tracker calls publish for each message it produces. Tracker
 * messages, logged errors and test requests all go to a single-thread delivery executor with a
 * queue of 32 tasks. settings is volatile and checked both when a message is queued and when it is
 * sent. After close, every entry point returns without doing anything.
 */
package com.js.uremotemanage;

import com.js.uremoteweb.RemoteBackend;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Coordinates preferences, state detection, delivery, and lifecycle. */
final class NotificationService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);
    private final RemoteBackend backend;
    private final Path settingsFile;
    private final Sender sender;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final ScheduledExecutorService monitor =
            Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "notification-status"));
    /**
     * One worker and 32 queue slots. With the worker busy and 32 tasks waiting, the next execute
     * throws RejectedExecutionException, which enqueue catches.
     */
    private final ThreadPoolExecutor delivery = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32), r -> daemon(r, "notification-delivery"),
            new ThreadPoolExecutor.AbortPolicy());
    private final NotificationTracker tracker = new NotificationTracker(this::publish);
    private volatile NotificationSettings settings;
    /**
     * lastError and lastErrorAt are read and written only inside the synchronized error method.
     */
    private String lastError;
    private long lastErrorAt;

    NotificationService(RemoteBackend backend, URI webUri) {
        // The macOS/Windows support directory is a "notifications" folder next to the settings
        // file.
        this(backend, NotificationSettings.defaultPath(),
                new NativeNotifications(NotificationSettings.defaultPath().toAbsolutePath()
                        .getParent().resolve("notifications"), webUri.toString())::send);
    }

    NotificationService(RemoteBackend backend, Path settingsFile, Sender sender) {
        this.backend = backend;
        this.settingsFile = settingsFile;
        this.sender = sender;
        try {
            settings = NotificationSettings.load(settingsFile);
        } catch (IOException | IllegalArgumentException ex) {
            LOG.warn("Could not read notification settings; notifications remain disabled until settings are saved", ex);
            // A read failure turns notifications off but keeps the default type selection.
            settings = new NotificationSettings(false, NotificationSettings.defaults().types());
        }
    }

    static Thread daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    NotificationSettings settings() {
        return settings;
    }

    /**
     * The file is written first, so a failed save leaves the in-memory settings unchanged.
     */
    void save(NotificationSettings value) throws IOException {
        value.save(settingsFile);
        settings = value;
    }

    void start() {
        // Without a backend polling never starts, and compareAndSet schedules it at most once.
        if (backend == null || closed.get() || !started.compareAndSet(false, true)) {
            return;
        }
        monitor.scheduleWithFixedDelay(this::refresh, 0, 250, TimeUnit.MILLISECONDS);
    }

    void refresh() {
        if (closed.get()) {
            return;
        }
        try {
            Object session = backend.connectionSession();
            RemoteBackend.State state = backend.state();
            RemoteBackend.Playlist playlist = state.connected() ? backend.playlist() : null;
            String name = state.connected()
                    ? backend.devices().stream()
                    .filter(d -> Objects.equals(d.id(), state.deviceId()))
                    .map(RemoteBackend.Device::name).filter(Objects::nonNull).findFirst()
                    .orElse("uTrack")
                    : null;
            // The session is read before and after the other backend reads. If it changed, the
            // snapshot may mix two connections, so it is dropped.
            if (!Objects.equals(session, backend.connectionSession())) {
                return;
            }
            // Playlist data counts only when it belongs to the current device and has info.
            // Otherwise the status flags are false and the path and name are null.
            boolean matching = playlist != null && Objects.equals(playlist.deviceId(), state.deviceId())
                    && playlist.info() != null;
            tracker.accept(new NotificationTracker.Snapshot(state.connected(), session,
                    state.deviceId(), name, state.transport(), state.title(), state.recordingName(),
                    state.preloading(), matching && playlist.info().hasKnownStatus(),
                    matching && playlist.info().isLoaded(),
                    matching ? playlist.info().path() : null, matching ? playlist.info().name() : null));
        } catch (RuntimeException ex) {
            LOG.debug("Notification status snapshot unavailable", ex);
        }
    }

    synchronized void error(String message) {
        if (message == null || message.isBlank() || closed.get()) {
            return;
        }
        // The same message within 30 s is dropped. For example, message A at 0 s and again at 10 s
        // sends once; at 31 s it is sent again and the window restarts. Messages A, B, A are all
        // sent, because B replaces lastError.
        long now = System.nanoTime();
        if (message.equals(lastError)
                && now - lastErrorAt < TimeUnit.SECONDS.toNanos(30)) {
            return;
        }
        lastError = message;
        lastErrorAt = now;
        publish(new NotificationTracker.Message(NotificationSettings.Type.ERROR,
                "uRemoteManage error", message));
    }

    private void publish(NotificationTracker.Message message) {
        if (closed.get() || !settings.allows(message.type())) {
            return;
        }
        enqueue(() -> {
            // Settings are checked again because they may change while the task waits in the
            // queue.
            if (!settings.allows(message.type())) {
                return;
            }
            try {
                sender.send(message.title(), message.body());
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // close uses shutdownNow, which interrupts a running send, so failures after close
                // are not logged.
                if (!closed.get()) {
                    LOG.warn("Could not deliver system notification: {}", ex.getMessage());
                }
            }
        }, null);
    }

    /**
     * Unlike publish, a test ignores settings. complete gets the result, or enqueue's message when
     * the service is closed or the queue is full.
     */
    void test(Consumer<String> complete) {
        enqueue(() -> {
            String result;
            try {
                sender.send("uRemoteManage", "Test notification");
                result = "Test sent. Check Notification Center and your system notification settings.";
            } catch (Exception ex) {
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                result = "Could not send test: " + ex.getMessage();
            }
            complete.accept(result);
        }, complete);
    }

    private void enqueue(Runnable task, Consumer<String> failure) {
        if (closed.get()) {
            if (failure != null) {
                failure.accept("Notifications are closed.");
            }
            return;
        }
        try {
            delivery.execute(() -> {
                if (!closed.get()) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException ex) {
            if (failure != null) {
                failure.accept("Notifications are busy. Try again shortly.");
            }
        }
    }

    @Override
    public void close() {
        // Only the first close shuts down the executors; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            monitor.shutdownNow();
            delivery.shutdownNow();
        }
    }

    @FunctionalInterface
    interface Sender {
        void send(String title, String body) throws Exception;
    }
}
