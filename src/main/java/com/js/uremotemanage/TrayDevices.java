/*
 * Publishes a snapshot of the eligible discovered devices and the connection state to a listener,
 * polling every 250 ms on a daemon monitor thread and notifying only when the snapshot differs
 * from the last one sent. A connect call records the requested id, which makes the view busy, and
 * hands the attempt to its own single-thread executor. A disconnect call runs on the monitor
 * thread. Under a shared lock it increments an action epoch, so any in-flight connect that
 * captured the old epoch discards its result. The fields requested, actionEpoch, cancelling and
 * failure are shared between the caller, monitor and connection threads. Periodic updates begin
 * only after start, and close stops both executors.
 */
package com.js.uremotemanage;

import com.js.uremote.device.SyncRole;
import com.js.uremote.device.SyncStatus;
import com.js.uremoteweb.DeviceGroupOrder;
import com.js.uremoteweb.RemoteBackend;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Presentation state for the tray device menu. */
final class TrayDevices implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(TrayDevices.class);

    private final RemoteBackend backend;
    private final BooleanSupplier controlAllowed;
    private final Consumer<View> listener;

    record Entry(String id, String name, String ip, boolean connected, boolean connecting, SyncStatus sync) {
        Entry(String id, String name, String ip, boolean connected, boolean connecting) {
            this(id, name, ip, connected, connecting, SyncStatus.unknown());
        }
        String label() {
            String marker = sync.role() == SyncRole.MASTER ? "♛ "
                    : sync.role() == SyncRole.SLAVE ? "\u2003⛓ " : "";
            String role = sync.label().isEmpty() ? "" : " — " + sync.label();
            String offline = sync.role() == SyncRole.SLAVE
                    && Boolean.FALSE.equals(sync.masterPresent()) ? " · Master offline" : "";
            return marker + name + " (" + ip + ")" + role + offline
                    + (connecting ? " — Connecting…" : connected ? "  ✓" : "");
        }
    }

    record View(List<Entry> entries, boolean busy, String error, boolean connected,
                boolean canSelect, boolean canDisconnect, boolean hasIntent) {
        View(List<Entry> entries, boolean busy, String error, boolean connected,
             boolean canSelect) {
            // The shorter constructors derive the missing flags. Disconnect and intent are allowed
            // when connected or busy, canSelect defaults to !busy, and connected defaults to
            // whether any entry is connected.
            this(entries, busy, error, connected, canSelect, connected || busy, connected || busy);
        }
        View(List<Entry> entries, boolean busy, String error, boolean connected) { this(entries, busy, error, connected, !busy); }
        View(List<Entry> entries, boolean busy, String error) { this(entries, busy, error, entries.stream().anyMatch(Entry::connected)); }
    }

    /**
     * Holds the id of the pending tray-initiated connect, or null. compareAndSet(null, id) in
     * connect admits only one request at a time.
     */
    private final AtomicReference<String> requested = new AtomicReference<>();
    /**
     * Makes disconnect's epoch bump and failure reset atomic with connect's epoch check and
     * failure recording. A failure is therefore either recorded before the reset and cleared by
     * it, or rejected by the epoch check.
     */
    private final Object connectionActionLock = new Object();
    /**
     * Incremented by each successful disconnect task. A connect task compares it against the value
     * it captured to tell whether it has gone stale.
     */
    private final AtomicLong actionEpoch = new AtomicLong();
    /**
     * True while a disconnect task is pending. While set, it blocks selecting and a second
     * disconnect.
     */
    private final AtomicBoolean cancelling = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Runs both the polling refresh and the disconnect tasks on one thread, so they never overlap.
     */
    private final ScheduledExecutorService monitor =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "tray-devices-status");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Its single thread runs connect attempts one after another.
     */
    private final ExecutorService connections =Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "tray-device-connect");thread.setDaemon(true);
                return thread;
            });
    /**
     * previousDeviceId records what was connected when the attempt started, so view() can clear
     * the message once the connection moves elsewhere.
     */
    private record ConnectionFailure(
            String targetId, String previousDeviceId, String message) {}
    private final AtomicReference<ConnectionFailure> failure = new AtomicReference<>();
    /**
     * Read and written only inside refresh, which runs only on the monitor thread.
     */
    private View previous;

    TrayDevices(RemoteBackend backend, Consumer<View> listener) {
        this(backend, listener, () -> true);
    }

    TrayDevices(RemoteBackend backend, Consumer<View> listener,
            BooleanSupplier controlAllowed) {
        this.backend = Objects.requireNonNull(backend);
        this.listener = Objects.requireNonNull(listener);
        this.controlAllowed = Objects.requireNonNull(controlAllowed);
    }

    /**
     * Schedules with no initial delay and 250 ms between the end of one refresh and the start of
     * the next. It does nothing after close or on a second call.
     */
    void start() {
        if (!closed.get() && started.compareAndSet(false, true))
            monitor.scheduleWithFixedDelay(this::refresh, 0, 250, TimeUnit.MILLISECONDS);
    }

    static boolean eligible(RemoteBackend.Device device) {
        return device.available() && device.id() != null && !device.id().isBlank()
                && device.name() != null && !device.name().isBlank()
                && device.ip() != null && !device.ip().isBlank();
    }

    /**
     * busy is true while a tray request is pending or the backend is connecting or reconnecting.
     * The device shown as connecting is the tray's own request if there is one, otherwise the
     * backend target, but only while busy.
     */
    View view() {
        RemoteBackend.State state = backend.state();
        String request = requested.get();
        boolean busy = request != null || backend.isConnecting()
                || backend.isReconnecting();
        String target = request != null ? request
                : busy ? backend.connectionTargetId() : null;
        // Devices are sorted by name ignoring case, then by id, before being passed to
        // DeviceGroupOrder.order. Only the entry whose id matches the state's deviceId is marked
        // connected.
        List<Entry> entries = DeviceGroupOrder.order(
                backend.devices().stream().filter(TrayDevices::eligible)
                        .sorted(Comparator.comparing(RemoteBackend.Device::name,
                                String.CASE_INSENSITIVE_ORDER)
                                .thenComparing(RemoteBackend.Device::id))
                        .toList()).stream()
                .map(device -> new Entry(device.id(), device.name(), device.ip(),
                        state.connected() && device.id().equals(state.deviceId()),
                        device.id().equals(target), device.sync())).toList();
        // A failure message is dropped once the backend is connected to the failed target, or to
        // any device other than the one connected when the attempt began. Example: a failed switch
        // from A to B keeps its message while still on A, and clears on reaching B or C.
        // compareAndSet keeps a newer failure set concurrently.
        ConnectionFailure currentFailure = failure.get();
        if (currentFailure != null && state.connected()
                && (Objects.equals(state.deviceId(), currentFailure.targetId())
                || !Objects.equals(state.deviceId(),
                currentFailure.previousDeviceId()))) {
            failure.compareAndSet(currentFailure, null);
            currentFailure = failure.get();
        }
        // While connected and the transport is playing, paused or recording, or the state reports
        // recording, both selecting and disconnecting are disabled.
        boolean locked = state.connected() && (Set.of("PLAYING", "PAUSED")
                .contains(state.transport()) || "RECORDING".equals(state.transport())
                || state.recording());
        boolean intent = state.connected() || busy
                || backend.connectionTargetId() != null;
        return new View(entries, busy, currentFailure == null ? null
                : currentFailure.message(), state.connected(),
                controlAllowed.getAsBoolean() && request == null && !locked
                        && !cancelling.get(),
                intent && !locked && !cancelling.get(), intent);
    }

    void refreshAfterResume() {
        backend.refreshAfterResume();requestRefresh();
    }

    private void refresh() {
        if (closed.get()) return;
        // Exceptions are caught here because scheduleWithFixedDelay suppresses all later runs once
        // a task throws.
        try { View current = view(); if (!current.equals(previous)) listener.accept(previous = current); }
            catch (RuntimeException e) { LOG.warn("Tray device status update failed", e); }
    }

    private void requestRefresh() {
        // After close the monitor rejects work, and the refresh is simply skipped.
        try { monitor.execute(this::refresh); } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Returns false when closed, when id is null, when selection is not allowed, when already
     * connected to id, or when another request is pending. The epoch and the backend intent
     * version are captured before queuing so the task can detect a later disconnect.
     */
    boolean connect(String id) {
        if (closed.get() || id == null || !view().canSelect()) return false;
        RemoteBackend.State state = backend.state();
        if (state.connected() && id.equals(state.deviceId()))
            return false;
        if (!requested.compareAndSet(null, id)) return false;
        long epoch = actionEpoch.get();long intent = backend.connectionIntentVersion();
        failure.set(null); requestRefresh();
        try { connections.execute(() -> { try {
            // The device is looked up again on the connection thread because it may have left
            // discovery since the click. The exception message becomes the failure text shown in
            // the view.
            RemoteBackend.Device selected = backend.devices().stream()
                    .filter(device -> eligible(device) && id.equals(device.id())).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Device is no longer available. Wait for discovery."));
            // Skips the connect if a disconnect ran in the meantime. Requested is not cleared in
            // the finally block in that case, because the disconnect already reset it.
            if (closed.get() || epoch != actionEpoch.get())
                return;
            LOG.info("Tray connect requested: {} ({})", selected.name(),
                    selected.ip());
            backend.connect(id, intent);
            // The state is re-read after backend.connect, and a connection to any other device
            // counts as a failure.
            RemoteBackend.State confirmed = backend.state();
            if (!confirmed.connected() || !id.equals(confirmed.deviceId()))
                throw new IllegalStateException("The device has not confirmed the connection.");
            failure.set(null); LOG.info("Tray connected: {} ({})", selected.name(), selected.ip());
        } catch (Exception e) { synchronized (connectionActionLock) {
            // Failures from a cancelled attempt, or from an attempt made stale by a disconnect,
            // are not shown.
            if (epoch != actionEpoch.get() || e instanceof CancellationException)
                return;
            failure.set(new ConnectionFailure(id, state.connected() ? state.deviceId() : null,
                    e.getMessage() == null ? "Connection failed. Try again." : e.getMessage()));
            LOG.warn("Tray device connection failed: {}", id, e);
        } }
        finally { if (epoch == actionEpoch.get()) requested.compareAndSet(id, null); requestRefresh(); } }); return true;
        } catch (RejectedExecutionException e) {
            // If the executor refuses the task, for example after close, the request mark is
            // undone so the view stops showing busy.
            requested.set(null); requestRefresh(); return false;
        }
    }

    /**
     * Returns false when closed, when the view disallows disconnecting, or when a disconnect is
     * already pending. If backend.disconnect throws, the epoch is not incremented, but cancelling
     * is still reset.
     */
    boolean disconnect() {
        if (closed.get() || !view().canDisconnect()
                || !cancelling.compareAndSet(false, true)) return false;
        requestRefresh();
        try { monitor.execute(() -> { try { synchronized (connectionActionLock) {
            backend.disconnect(); actionEpoch.incrementAndGet(); requested.set(null); failure.set(null);
        } LOG.info("Tray disconnected / cancelled connection"); }
        catch (Exception e) { LOG.warn("Tray disconnect failed", e); }
        finally { cancelling.set(false); requestRefresh(); } }); return true;
        } catch (RejectedExecutionException e) { cancelling.set(false); return false; }
    }

    /**
     * shutdownNow interrupts a running connect or disconnect task, and closed makes later calls
     * return early.
     */
    @Override public void close() {
        if (closed.compareAndSet(false, true)) { monitor.shutdownNow(); connections.shutdownNow(); }
    }
}
