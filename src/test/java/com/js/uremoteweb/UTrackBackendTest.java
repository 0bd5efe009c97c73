/*
 * Builds a UTrackBackend for each test against a fresh UTrackStandIn on loopback, with a gate that
 * throws an IOException carrying the refusal text whenever a test sets it. The tests cover
 * discovery with sync roles, the ordering of slaves after masters, state and transport commands,
 * the error text for each failure, and the connection intent version: every connect carries a
 * version, and a later disconnect or connect makes older attempts fail with CancellationException.
 * They also check that a failed device switch keeps the old session and that a dropped connection
 * is retried until disconnect.
 */
package com.js.uremoteweb;

import com.js.uremote.device.SyncRole;
import com.js.uremote.device.SyncStatus;
import com.js.uremote.standin.UTrackStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class UTrackBackendTest {
    private UTrackStandIn standIn;
    private UTrackBackend backend;
    /**
     * Written by the test thread and read by the gate wherever the backend runs it, hence
     * volatile.
     */
    private volatile String refusal;

    @BeforeEach void start() throws IOException {
        standIn = UTrackStandIn.start(0);
        // The gate runs before both connect and transport, as the last test lines show: once
        // refusal is set, neither reaches the device.
        backend = new UTrackBackend(() -> { if (refusal != null) throw new IOException(refusal); },
                new InetSocketAddress("127.0.0.1", standIn.port()), 100, 100, 500);
    }

    /**
     * The backend is closed before the UTrackStandIn so its connections end before the server goes
     * away.
     */
    @AfterEach void stop() { backend.close(); standIn.close(); }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue(System.nanoTime() < end, "timed out");
    }

    private void discover(int count) throws InterruptedException {
        backend.startDiscovery();
        // Waits until exactly count devices are listed, so a test can rely on all of them being
        // known.
        await(() -> backend.devices().size() == count);
    }

    private Map<String, RemoteBackend.Device> byId() {
        return backend.devices().stream().collect(Collectors.toMap(RemoteBackend.Device::id, Function.identity()));
    }

    /**
     * Passing the current intent version makes this connect the latest intent, so it is not
     * cancelled at once.
     */
    private void connect(String id) throws IOException { backend.connect(id, backend.connectionIntentVersion()); }

    private CompletableFuture<Void> connectInBackground(String id) {
        // The IOException is wrapped so the future completes exceptionally; get then throws
        // ExecutionException whose cause message still contains the original text, and a
        // CancellationException arrives as that cause too rather than being thrown itself.
        return CompletableFuture.runAsync(() -> { try { connect(id); } catch (IOException e) { throw new RuntimeException(e); } });
    }

    @Test void listsAnsweringDevicesAndDropsSilentOnes() throws Exception {
        UTrackStandIn.Device master = standIn.add("m1", "Master", "master", null);
        standIn.add("s1", "Slave", "slave", "m1");
        // s2 names a master m9 that does not exist, so its masterPresent is false.
        standIn.add("s2", "Orphan", "slave", "m9");
        standIn.add("p1", "Plain", null, null);
        discover(4);
        Map<String, RemoteBackend.Device> devices = byId();
        // A master reports no master id and a null masterPresent; only slaves get true or false.
        assertEquals(new RemoteBackend.Device("m1", "Master", "127.0.0.1", true, new SyncStatus(SyncRole.MASTER, null, "Sync master", null)), devices.get("m1"));
        assertEquals(new SyncStatus(SyncRole.SLAVE, "m1", "Sync slave", true), devices.get("s1").sync());
        assertEquals(false, devices.get("s2").sync().masterPresent());
        assertEquals(SyncStatus.unknown(), devices.get("p1").sync());
        // A device that stops answering is dropped from the list, and the slave that followed it
        // now sees its master as absent.
        master.remove();
        await(() -> backend.devices().size() == 3);
        assertEquals(false, byId().get("s1").sync().masterPresent());
    }

    @Test void ordersEachSlaveAfterItsMaster() {
        RemoteBackend.Device slave = device("s1", SyncRole.SLAVE, "m1"), plain = device("p1", null, null),
                master = device("m1", SyncRole.MASTER, null), orphan = device("s2", SyncRole.SLAVE, "m9");
        // Input order slave, plain, master, orphan becomes plain, master, slave, orphan: the slave
        // moves to right after m1, while plain and the orphan, whose master m9 is not listed, keep
        // their relative places.
        assertEquals(List.of(plain, master, slave, orphan), DeviceGroupOrder.order(List.of(slave, plain, master, orphan)));
    }

    private static RemoteBackend.Device device(String id, SyncRole role, String masterId) {
        return new RemoteBackend.Device(id, id, "127.0.0.1", true, new SyncStatus(role, masterId, "", null));
    }

    @Test void followsStateAndSendsTransportCommands() throws Exception {
        UTrackStandIn.Device device = standIn.add("p1", "Plain", null, null);
        discover(1);
        connect("p1");
        // Connecting sends no transport command and fills the state from the device: stopped on
        // Track 1 with an empty take.
        assertEquals(new RemoteBackend.State(true, "p1", "STOPPED", "Track 1", "", false, false), backend.state());
        backend.transport("record");
        // record switches the transport to RECORDING, fills in the take "Take 1" and sets the last
        // flag.
        assertEquals(new RemoteBackend.State(true, "p1", "RECORDING", "Track 1", "Take 1", false, true), backend.state());
        device.setPlaylist("/shows/Gig.upl", "Gig", null);
        // The device pushes the playlist change on its own, so the backend's copy is awaited
        // rather than read at once.
        await(() -> "Gig".equals(backend.playlist().info().name()));
        // A null status passed to setPlaylist leaves the backend without a known status.
        assertFalse(backend.playlist().info().hasKnownStatus());
        // Only the record command was sent; the state reads above sent nothing.
        assertEquals(List.of("record"), device.commands());
    }

    @Test void reportsWhyAConnectOrCommandFailed() throws Exception {
        UTrackStandIn.Device gone = standIn.add("g1", "Gone", null, null), silent = standIn.add("q1", "Quiet", null, null);
        standIn.add("p1", "Plain", null, null);
        discover(3);
        // g1 is removed and q1 goes silent after discovery, so both are still listed when the
        // connects below try them.
        gone.remove();
        silent.setSilent(true);
        assertTrue(assertThrows(IOException.class, () -> connect("g1")).getMessage().contains("refused"));
        assertTrue(assertThrows(IOException.class, () -> connect("q1")).getMessage().contains("did not answer"));
        // An id that was never discovered gives "no longer available" rather than a network error.
        assertTrue(assertThrows(IOException.class, () -> connect("x1")).getMessage().contains("no longer available"));
        assertEquals("No uTrack is connected.", assertThrows(IOException.class, () -> backend.transport("play")).getMessage());
        // None of the failed connects leaves a target behind.
        assertNull(backend.connectionTargetId());
        connect("p1");
        standIn.device("p1").setReplyDelay(700);
        // With a 700 ms reply delay the stop times out with "did not answer", yet the device still
        // received it, as the final command list shows.
        assertTrue(assertThrows(IOException.class, () -> backend.transport("stop")).getMessage().contains("did not answer"));
        standIn.device("p1").setReplyDelay(0);
        // pause on a stopped device fails with the device's "Nothing is playing." text, passed
        // through unchanged.
        assertEquals("Nothing is playing.", assertThrows(IOException.class, () -> backend.transport("pause")).getMessage());
        refusal = "A beta key is required.";
        // The gate's message is passed through word for word, and the refused play never reaches
        // the device.
        assertEquals(refusal, assertThrows(IOException.class, () -> backend.transport("play")).getMessage());
        assertEquals(refusal, assertThrows(IOException.class, () -> connect("p1")).getMessage());
        assertEquals(List.of("stop", "pause"), standIn.device("p1").commands());
    }

    @Test void aNewerIntentCancelsAStaleConnect() throws Exception {
        standIn.add("q1", "Quiet", null, null).setSilent(true);
        discover(1);
        // Taken before disconnect, which moves the intent version on, so this version is stale by
        // the next line.
        long stale = backend.connectionIntentVersion();
        backend.disconnect();
        // A connect with a stale version is cancelled at once, without contacting the device.
        assertThrows(CancellationException.class, () -> backend.connect("q1", stale));
        CompletableFuture<Void> attempt = connectInBackground("q1");
        // q1 is silent, so the background connect stays in progress long enough for disconnect to
        // interrupt it.
        await(backend::isConnecting);
        assertEquals("q1", backend.connectionTargetId());
        backend.disconnect();
        ExecutionException e = assertThrows(ExecutionException.class, () -> attempt.get(1, TimeUnit.SECONDS));
        assertInstanceOf(CancellationException.class, e.getCause());
        // After cancelling, the backend is neither connecting nor holding a target.
        assertFalse(backend.isConnecting());
        assertNull(backend.connectionTargetId());
    }

    @Test void aFailedSwitchKeepsTheConnectedDeviceAndASuccessfulOneLeavesOnlyTheNew() throws Exception {
        UTrackStandIn.Device plain = standIn.add("p1", "Plain", null, null), quiet = standIn.add("q1", "Quiet", null, null);
        discover(2);
        connect("p1");
        // The session object identifies the live connection, so assertSame below proves it was
        // kept rather than rebuilt.
        Object first = backend.connectionSession();
        quiet.setSilent(true);
        CompletableFuture<Void> attempt = connectInBackground("q1");
        await(backend::isConnecting);
        assertEquals("q1", backend.connectionTargetId());
        // During the switch the target already reads q1, but commands still go to the connected
        // p1.
        backend.transport("stop");
        ExecutionException e = assertThrows(ExecutionException.class, () -> attempt.get(2, TimeUnit.SECONDS));
        assertTrue(e.getCause().getMessage().contains("did not answer"));
        // The failed switch to q1 leaves the p1 session, state and target as they were.
        assertSame(first, backend.connectionSession());
        assertEquals("p1", backend.state().deviceId());
        assertEquals("p1", backend.connectionTargetId());
        quiet.setSilent(false);
        connect("q1");
        assertEquals("q1", backend.state().deviceId());
        // Closing the old connection after a successful switch is asynchronous, hence the await
        // before p1's count drops to 0.
        await(() -> plain.connections() == 0);
        assertEquals(1, quiet.connections());
        assertEquals(List.of("stop"), plain.commands());
    }

    @Test void reconnectsAfterADropUntilDisconnected() throws Exception {
        UTrackStandIn.Device device = standIn.add("p1", "Plain", null, null);
        discover(1);
        connect("p1");
        Object first = backend.connectionSession();
        device.dropConnections();
        // After the drop the backend reconnects on its own with a new session object, keeping p1
        // as its target.
        await(() -> backend.state().connected() && backend.connectionSession() != null && backend.connectionSession() != first);
        assertEquals("p1", backend.connectionTargetId());
        device.remove();
        // With the device gone, the backend keeps trying while reporting itself unconnected.
        await(() -> backend.isReconnecting() && !backend.state().connected());
        backend.disconnect();
        // disconnect ends the retries at once.
        assertFalse(backend.isReconnecting());
        device.restore();
        // The sleep gives any leftover retry time to reach the restored device; none may connect.
        Thread.sleep(300);
        assertEquals(0, device.connections());
        assertFalse(backend.state().connected());
    }
}
