/*
 * Runs two independent parts, discovery and the control connection, each with its own lock: the
 * found map guards the discovery fields and the object itself guards the connection fields. A
 * timer thread sends probes and a listener thread records answers; connect, open and install then
 * build a Connection whose reader thread fills in its state and queues replies. The intent counter
 * gives each connect and disconnect a number; an attempt keeps its number and gives up as soon as
 * wanted reports that a newer intent exists. When a reader ends, dropped starts a reconnect thread
 * that repeats open and install until it succeeds or is no longer wanted.
 */
package com.js.uremoteweb;

import com.js.uremote.device.SyncRole;
import com.js.uremote.device.SyncStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The uTrack devices on the network. Discovery sends a UDP probe every two seconds while it runs;
 * each device answers the probe's source with one JSON object (id, name, control port, sync role),
 * and a device that misses three rounds leaves the list. The control connection is TCP with one
 * JSON object per line: the device sends its state on connect and on each change, and answers each
 * {"command": ...} with a reply naming that command. A connection that drops without disconnect() is
 * retried each second until it is back or the user disconnects. A connect to another device keeps the
 * live connection until the new one confirms, so a failed switch leaves the old device connected.
 */
final class UTrackBackend implements RemoteBackend, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(UTrackBackend.class);
    static final String PROBE = "UTRACK-DISCOVER 1";
    /**
     * WebHandler checks against the same set, so both reject the same names.
     */
    static final Set<String> COMMANDS = Set.of("play", "pause", "stop", "record");
    /**
     * Returned by state() whenever no connection is live, including while reconnecting.
     */
    private static final State OFFLINE = new State(false, null, null, null, null, false, false);
    /** Marks the end of a connection in its reply queue. */
    private static final JSONObject ENDED = new JSONObject();

    /**
     * round is the probe round current when the answer came in; masterId is the answer's master
     * field, null when absent.
     */
    private record Found(String id, String name, String ip, int port, SyncRole role, String masterId, long round) {
    }

    private final URemoteRuntime.ControlGate gate;
    private final InetSocketAddress discovery;
    private final long probeMillis, retryMillis, timeoutMillis;
    /** Discovered devices by id, in the order first seen; also the lock of the discovery fields. */
    private final Map<String, Found> found = new LinkedHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon("utrack-discovery-probe", r, false));
    private DatagramSocket socket;
    /**
     * Increased by one in each probe, before the datagram goes out.
     */
    private long round;
    /** The connection fields below are guarded by this. */
    private long intent;
    /** The device kept connected or reconnecting, and the one a connect in progress goes to. */
    private String target, next;
    private Connection live;
    /**
     * The socket of an attempt still inside open, kept so that end or cancelPending can close it
     * and fail the attempt at once.
     */
    private Socket pending;
    /**
     * Set by dropped and cleared by install or end.
     */
    private boolean reconnecting;
    /**
     * Written under the found lock but read under this lock in connect; volatile makes the write
     * visible to both.
     */
    private volatile boolean closed;
    /**
     * Replaced by a new object on each install and set to null when the connection goes.
     */
    private Object session;

    UTrackBackend(URemoteRuntime.ControlGate gate) {
        // Defaults are broadcast to port 47820, unless the system properties say otherwise, with a
        // 2 s probe interval, a 1 s retry and a 3 s timeout.
        this(gate, new InetSocketAddress(System.getProperty("uremote.discovery.address", "255.255.255.255"),
                Integer.getInteger("uremote.discovery.port", 47820)), 2000, 1000, 3000);
    }

    /** The timings are the probe interval, the reconnect interval and the connect and reply timeout. */
    UTrackBackend(URemoteRuntime.ControlGate gate, InetSocketAddress discovery, long probeMillis, long retryMillis, long timeoutMillis) {
        this.gate = gate; this.discovery = discovery;
        this.probeMillis = probeMillis; this.retryMillis = retryMillis; this.timeoutMillis = timeoutMillis;
    }

    /** Has no effect when called again or after close. */
    void startDiscovery() {
        synchronized (found) {
            // A non-null socket means discovery is already running.
            if (socket != null || closed) return;
            try { socket = new DatagramSocket(); socket.setBroadcast(true); }
            catch (IOException e) { LOG.warn("Device discovery could not start", e); return; }
        }
        daemon("utrack-discovery", this::listen, true);
        // The first probe goes out at once, and each later one goes out probeMillis after the
        // previous probe finished.
        timer.scheduleWithFixedDelay(this::probe, 0, probeMillis, TimeUnit.MILLISECONDS);
        LOG.info("Discovering uTrack devices via {}", discovery);
    }

    /** Drops the devices that missed three rounds, then sends the next probe. */
    private void probe() {
        synchronized (found) {
            // Example: at round 10 a device is dropped if it last answered in round 6 or before,
            // since 6 < 10 - 3; one stamped 7 survives rounds 8 to 10 without answering and is
            // dropped at round 11.
            long current = ++round;
            found.values().removeIf(f -> {
                boolean gone = f.round() < current - 3;
                if (gone) LOG.info("uTrack {} ({}) stopped answering", f.name(), f.ip());
                return gone;
            });
        }
        byte[] data = PROBE.getBytes(UTF_8);
        // Sent outside the lock, so listen and devices() are never held up by network I/O.
        try { socket.send(new DatagramPacket(data, data.length, discovery)); }
        catch (IOException e) { LOG.debug("Discovery probe failed: {}", e.getMessage()); }
    }

    private void listen() {
        byte[] buffer = new byte[2048];
        // The try is the loop body, so a bad answer or a failed receive skips only that datagram;
        // the loop ends once close() closes the socket.
        while (!socket.isClosed()) try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Answers longer than the 2048-byte buffer are cut short and then usually fail to
            // parse.
            JSONObject answer = new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8));
            String role = answer.optString("role");
            synchronized (found) {
                // A missing id, name or port throws JSONException and the answer is ignored; a
                // role other than master or slave gives a null role, shown as unknown sync.
                Found device = new Found(answer.getString("id"), answer.getString("name"), packet.getAddress().getHostAddress(),
                        answer.getInt("port"), "master".equals(role) ? SyncRole.MASTER : "slave".equals(role) ? SyncRole.SLAVE : null,
                        answer.optString("master", null), round);
                // put replaces an earlier entry, which refreshes its round and address; a
                // LinkedHashMap keeps the first-seen position on a re-put, and only a new id is
                // logged.
                if (found.put(device.id(), device) == null) LOG.info("Found uTrack {} ({})", device.name(), device.ip());
            }
        } catch (JSONException e) { LOG.debug("Ignored a discovery answer: {}", e.getMessage()); }
        catch (IOException e) { if (!socket.isClosed()) LOG.debug("Discovery receive failed: {}", e.getMessage()); }
    }

    /** Probes at once, as after the computer wakes. */
    @Override public void refreshAfterResume() {
        synchronized (found) { if (socket == null || closed) return; }
        // After close the timer refuses new tasks, and that exception is ignored.
        try { timer.execute(this::probe); } catch (RuntimeException ignored) { }
    }

    @Override public List<Device> devices() {
        synchronized (found) {
            // Every listed device is available, because it answered within the last three rounds.
            // For a slave, the last field tells whether its master is listed too.
            return found.values().stream().map(f -> new Device(f.id(), f.name(), f.ip(), true, f.role() == SyncRole.MASTER
                    ? new SyncStatus(SyncRole.MASTER, null, "Sync master", null) : f.role() == SyncRole.SLAVE
                    ? new SyncStatus(SyncRole.SLAVE, f.masterId(), "Sync slave", found.containsKey(f.masterId()))
                    : SyncStatus.unknown())).toList();
        }
    }

    /**
     * Only the reference is read under the lock; state and playlist are volatile fields of the
     * connection.
     */
    @Override public State state() { Connection c = current(); return c == null ? OFFLINE : c.state; }

    /**
     * The info is null when the device's last state line had no playlist.
     */
    @Override public Playlist playlist() { Connection c = current(); return c == null ? null : new Playlist(c.device.id(), c.playlist); }

    private synchronized Connection current() { return live; }

    @Override public synchronized Object connectionSession() { return session; }

    @Override public synchronized boolean isConnecting() { return next != null; }

    @Override public synchronized boolean isReconnecting() { return reconnecting; }

    @Override public synchronized String connectionTargetId() { return next != null ? next : target; }

    @Override public synchronized long connectionIntentVersion() { return intent; }

    /**
     * gate.check runs before anything changes, so a refused action leaves the connection as it
     * was.
     */
    @Override public void connect(String id, long intentVersion) throws IOException {
        gate.check();
        long mine;
        synchronized (this) {
            // A version read before some other connect or disconnect no longer matches, and this
            // call is cancelled without touching anything.
            if (intentVersion != intent || closed) throw cancelled();
            mine = ++intent;
            // With nothing live, for example while reconnecting, everything is cleared, target
            // included; with a live connection it stays up, and only another attempt in progress
            // is aborted.
            if (live == null) { end(); target = null; } else cancelPending();
            next = id;
        }
        try {
            Found device;
            synchronized (found) { device = found.get(id); }
            if (device == null) throw new IOException("The device is no longer available. Wait for discovery.");
            // install refuses when a newer intent arrived after open returned.
            if (!install(open(device, mine), mine)) throw cancelled();
            LOG.info("Connected to uTrack {} ({})", device.name(), device.ip());
        } catch (IOException | RuntimeException e) {
            // If a newer intent took over, the caller sees a cancellation instead of this error.
            // Otherwise only next is cleared, so an old live connection and its target remain.
            synchronized (this) { if (intent != mine) throw cancelled(); next = null; }
            throw e;
        }
    }

    private static CancellationException cancelled() { return new CancellationException("A newer connection request replaced this one."); }

    /** Connects and waits for the device's first state; a disconnect meanwhile closes the socket. */
    private Connection open(Found device, long mine) throws IOException {
        String who = device.name() + " (" + device.ip() + ")";
        Socket s = new Socket();
        // The socket is registered before connecting, so a disconnect or a newer connect during
        // the connect or the wait can close it and end this attempt.
        synchronized (this) { if (!wanted(device.id(), mine)) throw cancelled(); pending = s; }
        boolean ok = false;
        try {
            s.connect(new InetSocketAddress(device.ip(), device.port()), (int) timeoutMillis);
            Connection c = new Connection(device, s);
            c.confirmed.get(timeoutMillis, TimeUnit.MILLISECONDS);
            ok = true;
            return c;
        } catch (ConnectException e) { throw new IOException(who + " refused the connection.", e);
        } catch (SocketTimeoutException | TimeoutException e) { throw new IOException(who + " did not answer in time.", e);
        } catch (ExecutionException e) { throw new IOException(who + " closed the connection before confirming it.", e);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Connecting was interrupted.");
        } catch (IOException e) { throw new IOException(who + " is unreachable: " + e.getMessage(), e);
        } finally {
            // Clears pending only if no later attempt replaced it. Closing a socket that failed
            // also ends its reader, whose dropped call returns because the connection never went
            // live.
            synchronized (this) { if (pending == s) pending = null; }
            if (!ok) try { s.close(); } catch (IOException ignored) { }
        }
    }

    /** True while intent mine still wants a connection to the device; the caller holds this. */
    private boolean wanted(String id, long mine) { return intent == mine && (id.equals(next) || id.equals(target)); }

    /** Makes c the live connection, closing the one it replaces, unless no longer wanted; one that ended meanwhile is retried at once. */
    private boolean install(Connection c, long mine) {
        Connection old;
        synchronized (this) {
            if (!wanted(c.device.id(), mine)) { c.close(); return false; }
            old = live; live = c; session = new Object(); reconnecting = false;
            // Only a new connect moves next into target; a reconnect leaves target as it is.
            if (c.device.id().equals(next)) { target = next; next = null; }
        }
        if (old != null) old.close();
        if (c.ended) dropped(c);
        return true;
    }

    /** Ends the connection or the attempt in progress; the caller holds this and has bumped or set the intent. */
    private void end() {
        Connection c = live;
        live = null; session = null; next = null; reconnecting = false;
        if (c != null) c.close();
        cancelPending();
    }

    /** Closes the socket of the attempt in progress, so it fails at once; the caller holds this. */
    private void cancelPending() { if (pending != null) try { pending.close(); } catch (IOException ignored) { } }

    @Override public void disconnect() {
        String was;
        // The bump stops any connect or reconnect holding the old value at its next wanted check.
        synchronized (this) { intent++; was = target; target = null; end(); }
        if (was != null) LOG.info("Disconnected from uTrack {}", was);
    }

    /** Called by the connection's reader when it ends; a connection still current is retried. */
    private void dropped(Connection c) {
        long mine;
        synchronized (this) {
            // Only the live connection is retried; replaced or abandoned ones return here.
            if (live != c) return;
            // mine is the intent current at the drop; the retries go on only while wanted(id,
            // mine) holds.
            live = null; session = null; reconnecting = true; mine = intent;
        }
        LOG.warn("Lost the connection to uTrack {}; reconnecting", c.device.name());
        daemon("utrack-reconnect", () -> reconnect(c.device, mine), true);
    }

    private void reconnect(Found last, long mine) {
        while (true) {
            // The wait comes first, so the first retry starts retryMillis after the drop; an
            // interrupt ends the loop.
            try { Thread.sleep(retryMillis); } catch (InterruptedException e) { return; }
            Found device;
            // Uses the latest discovery answer when the device is still listed, since its address
            // or port may have changed; otherwise the last known one.
            synchronized (found) { device = found.getOrDefault(last.id(), last); }
            try {
                if (!install(open(device, mine), mine)) return;
                LOG.info("Reconnected to uTrack {}", device.name());
                return;
            } catch (CancellationException e) { return;
            } catch (IOException e) { LOG.debug("Reconnect failed: {}", e.getMessage()); }
            synchronized (this) { if (!wanted(last.id(), mine)) return; }
        }
    }

    @Override public void transport(String command) throws IOException {
        gate.check();
        // The command is checked after the gate, so a refused gate wins over an unknown command.
        if (!COMMANDS.contains(command)) throw new IOException("Unknown transport command: " + command);
        Connection c = current();
        if (c == null) throw new IOException("No uTrack is connected.");
        c.command(command);
    }

    @Override public void close() {
        // closed is set under the found lock, so startDiscovery and refreshAfterResume see it;
        // closing the socket ends the listener thread.
        synchronized (found) { closed = true; if (socket != null) socket.close(); }
        timer.shutdownNow();
        // disconnect ends the live connection and any pending attempt, and its intent bump stops a
        // reconnect loop.
        disconnect();
    }

    /**
     * start is false only for the timer's thread factory, because the executor starts that thread
     * itself.
     */
    private static Thread daemon(String name, Runnable task, boolean start) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        if (start) thread.start();
        return thread;
    }

    /** One control connection; a reader thread applies the device's state lines and queues its replies. */
    private final class Connection {
        final Found device;
        final Socket socket;
        /**
         * Completed by the first state line; the exceptional completion when the reader ends has
         * no effect once that has happened, and otherwise it wakes open.
         */
        final CompletableFuture<Void> confirmed = new CompletableFuture<>();
        final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        /**
         * Written only by the reader thread and read by web request threads.
         */
        volatile State state;
        volatile PlaylistInfo playlist;
        volatile boolean ended;

        Connection(Found device, Socket socket) {
            this.device = device; this.socket = socket;
            daemon("utrack-connection", this::read, true);
        }

        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject message = new JSONObject(line);
                    // Replies are only queued for command; every other line counts as a full state
                    // update.
                    if ("reply".equals(message.optString("type"))) { replies.add(message); continue; }
                    JSONObject list = message.optJSONObject("playlist");
                    // Each state line replaces the playlist; loaded is kept only when it is a JSON
                    // boolean, otherwise it stays unknown.
                    playlist = list == null ? null : new PlaylistInfo(list.optString("path", null), list.optString("name", null),
                            list.opt("loaded") instanceof Boolean loaded ? loaded : null);
                    // A missing transport counts as STOPPED, and missing flags as false.
                    state = new State(true, device.id(), message.optString("transport", "STOPPED"), message.optString("title", null),
                            message.optString("recordingName", null), message.optBoolean("preloading"), message.optBoolean("recording"));
                    confirmed.complete(null);
                }
            } catch (IOException | JSONException e) {
                LOG.debug("Connection to uTrack {} ended: {}", device.name(), e.getMessage());
            } finally {
                // ended is set before dropped runs, so an install racing with this reader can see
                // it; ENDED wakes a command waiting on the queue.
                close();
                ended = true;
                confirmed.completeExceptionally(new IOException("closed"));
                replies.add(ENDED);
                dropped(this);
            }
        }

        /** One command at a time: sends it and waits for the device's answer; a late reply to an earlier command is skipped. */
        synchronized void command(String command) throws IOException {
            // Drops replies still queued from earlier commands before the new one is sent.
            replies.clear();
            try {
                OutputStream out = socket.getOutputStream();
                out.write((new JSONObject().put("command", command) + "\n").getBytes(UTF_8));
                out.flush();
                // The deadline is fixed once, so skipped replies never extend the wait: with 3000
                // ms, a stale reply after 1000 ms leaves a 2000 ms poll.
                long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
                JSONObject reply;
                do reply = replies.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                while (reply != null && reply != ENDED && !command.equals(reply.optString("command")));
                if (reply == null) throw new IOException(device.name() + " did not answer " + command + " in time.");
                if (reply == ENDED) throw new IOException("The connection to " + device.name() + " was lost.");
                // A missing or false ok counts as a refusal, using the device's error text when it
                // sent one.
                if (!reply.optBoolean("ok")) throw new IOException(reply.optString("error", device.name() + " refused " + command + "."));
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Interrupted."); }
            catch (IOException e) { if (socket.isClosed()) throw new IOException("The connection to " + device.name() + " was lost.", e); throw e; }
        }

        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }
}
