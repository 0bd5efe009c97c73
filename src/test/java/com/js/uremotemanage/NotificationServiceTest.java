package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.*;

import com.js.uremote.standin.UTrackStandIn;
import com.js.uremotemanage.NotificationSettings.Type;
import com.js.uremoteweb.RemoteBackend;
import com.js.uremoteweb.URemoteRuntime;
import com.js.uremoteweb.WebServerConfig;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class NotificationServiceTest {
    @Test void devicesChangesBecomeNotifications(@TempDir Path dir) throws Exception {
        LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();
        try (UTrackStandIn standIn = UTrackStandIn.start(0)) {
            UTrackStandIn.Device device = standIn.add("d1", "Stage", null, null);
            System.setProperty("uremote.discovery.address", "127.0.0.1");
            System.setProperty("uremote.discovery.port", String.valueOf(standIn.port()));
            try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", 0), false, () -> { });
                 NotificationService service = new NotificationService(runtime.backend(), dir.resolve("n.json"),
                         (title, body) -> sent.add(title + ": " + body));
                 NotificationErrors errors = new NotificationErrors(service)) {
                RemoteBackend backend = runtime.backend();
                errors.attach();
                service.start();
                runtime.startDiscovery();
                // Polls every 20 ms for up to five seconds until discovery lists the device.
                for (long end = System.nanoTime() + 5_000_000_000L; backend.devices().isEmpty(); Thread.sleep(20))
                    assertTrue(System.nanoTime() < end, "device not found");
                backend.connect("d1", backend.connectionIntentVersion());
                assertEquals("Connected: Connected to Stage", sent.poll(5, TimeUnit.SECONDS));
                backend.transport("play");
                // Playing names the current track; Stopped names the device instead.
                assertEquals("Playing: Track 1", sent.poll(5, TimeUnit.SECONDS));
                backend.transport("stop");
                assertEquals("Stopped: Stage", sent.poll(5, TimeUnit.SECONDS));
                backend.transport("record");
                // Recording start and stop name the take.
                assertEquals("Recording started: Take 1", sent.poll(5, TimeUnit.SECONDS));
                backend.transport("stop");
                assertEquals("Recording stopped: Take 1", sent.poll(5, TimeUnit.SECONDS));
                LoggerFactory.getLogger("com.js.uremoteweb.Test").error("Device lost");
                // The error arrives with the uRemoteManage error title and the logged text as its
                // body.
                assertEquals("uRemoteManage error: Device lost", sent.poll(5, TimeUnit.SECONDS));
                // Transport switched off: playing says nothing, the playlist after it still does.
                service.save(new NotificationSettings(true, EnumSet.complementOf(EnumSet.of(Type.TRANSPORT))));
                // With TRANSPORT off, the play yields nothing, so the next message polled is the
                // playlist change.
                backend.transport("play");
                device.setPlaylist("/shows/Encore.upl", "Encore", true);
                assertEquals("Playlist loaded: Encore", sent.poll(5, TimeUnit.SECONDS));
                backend.disconnect();
                assertEquals("Disconnected: Disconnected from Stage", sent.poll(5, TimeUnit.SECONDS));
                // After the disconnect nothing more arrives within 300 ms.
                assertNull(sent.poll(300, TimeUnit.MILLISECONDS));
            } finally {
                System.clearProperty("uremote.discovery.address");
                System.clearProperty("uremote.discovery.port");
            }
        }
    }
}
