/*
 * Runs a URemoteRuntime with its web server off against a UTrackStandIn on loopback, and drives
 * TrayDevices from discovery through connect and disconnect. TrayDevices hands each new View to
 * the callback, which stores it in an AtomicReference that the test thread polls with await.
 * Discovery must be started on the runtime before tray.start so the tray has devices to list, and
 * the discovery properties are cleared in finally so later tests get the default target.
 */
package com.js.uremotemanage;

import com.js.uremote.standin.UTrackStandIn;
import com.js.uremoteweb.URemoteRuntime;
import com.js.uremoteweb.WebServerConfig;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrayDevicesTest {
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 seconds (5_000_000_000 ns), failing with "timed out" once
        // the deadline passes before the condition holds.
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue(System.nanoTime() < end, "timed out");
    }

    @Test void connectsAndDisconnectsAFoundDevice() throws Exception {
        try (UTrackStandIn standIn = UTrackStandIn.start(0)) {
            UTrackStandIn.Device master = standIn.add("m1", "Stage Master", "master", null);
            standIn.add("s1", "Stage Slave", "slave", "m1");
            // Set before the runtime is built, so its discovery asks the UTrackStandIn port on
            // loopback.
            System.setProperty("uremote.discovery.address", "127.0.0.1");
            System.setProperty("uremote.discovery.port", String.valueOf(standIn.port()));
            AtomicReference<TrayDevices.View> view = new AtomicReference<>();
            // Port 0 and the false flag keep the web server from serving; only discovery and the
            // backend are used.
            try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", 0), false, () -> { });
                 TrayDevices tray = new TrayDevices(runtime.backend(), view::set)) {
                runtime.startDiscovery();
                tray.start();
                await(() -> view.get() != null && view.get().entries().size() == 2);
                assertEquals(List.of("♛ Stage Master (127.0.0.1) — Sync master", "\u2003⛓ Stage Slave (127.0.0.1) — Sync slave"),
                        view.get().entries().stream().map(TrayDevices.Entry::label).toList());
                assertTrue(tray.connect("m1"));
                // connect returns before the connection is made, so the view is awaited until it
                // is connected and no longer busy.
                await(() -> view.get().connected() && !view.get().busy());
                // The connected master's label gains a trailing check mark.
                assertTrue(view.get().entries().get(0).label().endsWith("✓"));
                assertEquals(1, master.connections());
                assertTrue(tray.disconnect());
                // Disconnect finishes asynchronously; it is done when the view holds no intent and
                // the master counts no open connection.
                await(() -> !view.get().hasIntent() && master.connections() == 0);
            } finally {
                System.clearProperty("uremote.discovery.address");
                System.clearProperty("uremote.discovery.port");
            }
        }
    }
}
