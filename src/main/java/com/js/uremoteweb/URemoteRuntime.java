/*
 * Builds the device backend around the control gate, collects the optional MIDI, logging,
 * version-check and licensing services through the configure calls, and starts one HTTP server
 * whose root handler is built from them. The configure calls have to come before startWebServer,
 * because the handler takes the services when it is created and later calls never reach it. close
 * runs once: it stops the server, closes the managed resources in reverse order of registration,
 * and closes the backend last. After close, both manage and startWebServer throw.
 */
package com.js.uremoteweb;

import com.js.uremotecontrol.midi.MidiControlService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Owns the device backend, the web server and everything registered through manage. */
public final class URemoteRuntime implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(URemoteRuntime.class);

    /** Called before each control action; a refusal throws with the message to show. */
    @FunctionalInterface
    public interface ControlGate {
        void check() throws IOException;
    }

    private final WebServerConfig config;
    private final boolean webEnabled;
    private final UTrackBackend backend;
    /**
     * Used as a stack: push in manage and pop in close give newest-first order.
     */
    private final Deque<AutoCloseable> managed = new ArrayDeque<>();
    private MidiControlService midi;
    private LoggingControlBackend logging;
    private AppVersionCheck versionCheck;
    private LicenseBackend licensing;
    private HttpServer server;
    private ExecutorService serverThreads;
    private boolean closed;

    public URemoteRuntime(WebServerConfig config, boolean webEnabled, ControlGate gate) {
        this.config = config;
        this.webEnabled = webEnabled;
        this.backend = new UTrackBackend(gate);
    }

    /** Registers a resource that close() closes, newest first. */
    public synchronized <T extends AutoCloseable> T manage(T resource) {
        // A resource offered after close is refused, not closed, so the caller still owns it.
        if (closed) throw new IllegalStateException("Runtime is closed");
        managed.push(resource);
        return resource;
    }

    public RemoteBackend backend() { return backend; }

    public synchronized void configureLicensing(LicenseBackend licensing) { this.licensing = licensing; }

    public synchronized void configureWebServer(MidiControlService midi, LoggingControlBackend logging) {
        this.midi = midi; this.logging = logging;
    }

    public synchronized void configureVersionCheck(AppVersionCheck versionCheck) { this.versionCheck = versionCheck; }

    public void startDiscovery() { backend.startDiscovery(); }

    /** Returns false when the web server is disabled; throws when the port can't be bound. */
    public synchronized boolean startWebServer() throws IOException {
        if (closed) throw new IllegalStateException("Runtime is closed");
        if (!webEnabled) return false;
        // A second call keeps the running server and reports success.
        if (server != null) return true;
        // A backlog of 0 lets the system choose its default queue length.
        HttpServer created = HttpServer.create(new InetSocketAddress(
                InetAddress.getByName(config.bindAddress()), config.httpPort()), 0);
        created.createContext("/", new WebHandler(backend, midi, logging, versionCheck, licensing));
        // A cached pool starts threads as requests need them, so a connect that blocks one request
        // thread does not hold up the others; the threads are daemons so they never keep the JVM
        // alive.
        serverThreads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "uremote-web"); thread.setDaemon(true); return thread; });
        created.setExecutor(serverThreads);
        created.start();
        server = created;
        LOG.info("Web server listening on {}", created.getAddress());
        return true;
    }

    /** Stops the web server, then closes the managed resources and the backend, each even if another throws. */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts request
        // threads that are still running.
        if (server != null) { server.stop(0); serverThreads.shutdownNow(); }
        while (!managed.isEmpty()) {
            AutoCloseable resource = managed.pop();
            // A failure is logged and the loop carries on, so one bad resource cannot keep the
            // others or the backend open.
            try { resource.close(); } catch (Exception e) { LOG.warn("Could not close {}", resource, e); }
        }
        backend.close();
    }
}
