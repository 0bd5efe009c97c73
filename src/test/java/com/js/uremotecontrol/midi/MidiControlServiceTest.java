package com.js.uremotecontrol.midi;

import static org.junit.jupiter.api.Assertions.*;

import com.js.uremote.standin.UTrackStandIn;
import com.js.uremoteweb.RemoteBackend;
import com.js.uremoteweb.URemoteRuntime;
import com.js.uremoteweb.WebServerConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MidiControlServiceTest {
    private static final String PORT = "uremote.midi.standin.port";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @AfterEach void noStandIns() { List.of(PORT, "uremote.discovery.address", "uremote.discovery.port").forEach(System::clearProperty); }

    private static byte[] bytes(int... b) {
        byte[] bytes = new byte[b.length];
        for (int i = 0; i < b.length; i++) bytes[i] = (byte) b[i];
        return bytes;
    }

    /**
     * Builds a SysEx message from the given bytes, with the full array as its length, and asks the
     * service for its command name.
     */
    private static String command(int... b) throws Exception { return MidiControlService.command(new SysexMessage(bytes(b), b.length)); }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, then fails with timed out.
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue(System.nanoTime() < end, "timed out");
    }

    @Test void mmcFromTheMidiInputDrivesTheConnectedDevice() throws Exception {
        try (UTrackStandIn standIn = UTrackStandIn.start(0); DatagramSocket controller = new DatagramSocket(0, LOOPBACK)) {
            UTrackStandIn.Device device = standIn.add("d1", "Stage", null, null);
            System.setProperty("uremote.discovery.address", "127.0.0.1");
            System.setProperty("uremote.discovery.port", String.valueOf(standIn.port()));
            int port; try (DatagramSocket free = new DatagramSocket(0, LOOPBACK)) { port = free.getLocalPort(); }
            System.setProperty(PORT, String.valueOf(port));
            // MMC frames are F0 7F, device ID, 06, command, F7, with 7F as the all-call ID; 02 is
            // play and 01 is stop.
            byte[] play = bytes(0xF0, 0x7F, 0x7F, 0x06, 0x02, 0xF7), stop = bytes(0xF0, 0x7F, 0x7F, 0x06, 0x01, 0xF7);
            try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", 0), false, () -> { });
                 MidiControlService midi = new MidiControlService(runtime.backend())) {
                RemoteBackend backend = runtime.backend();
                runtime.startDiscovery();
                await(() -> !backend.devices().isEmpty());
                backend.connect("d1", backend.connectionIntentVersion());
                midi.setEnabled(true);
                assertEquals(new MidiControlService.ControlState(true, true, List.of("uRemote MIDI stand-in")), midi.controlState());
                controller.send(new DatagramPacket(play, 6, LOOPBACK, port));
                await(() -> "PLAYING".equals(device.transport()));
                controller.send(new DatagramPacket(stop, 6, LOOPBACK, port));
                await(() -> "STOPPED".equals(device.transport()));
                midi.setEnabled(false);
                // After disabling, this play must be ignored; the 300 ms sleep gives it time to
                // arrive, and the device still holds only play and stop.
                controller.send(new DatagramPacket(play, 6, LOOPBACK, port));
                Thread.sleep(300);
                assertEquals(List.of("play", "stop"), device.commands());
            }
        }
    }

    @Test void onlyMmcTransportMessagesBecomeCommands() throws Exception {
        // Device IDs 10 and 00 are accepted like 7F; deferred play (03) also maps to play.
        assertEquals("play", command(0xF0, 0x7F, 0x10, 0x06, 0x03, 0xF7));
        assertEquals("record", command(0xF0, 0x7F, 0x00, 0x06, 0x06, 0xF7));
        assertEquals("pause", command(0xF0, 0x7F, 0x7F, 0x06, 0x09, 0xF7));
        // Fast forward is not mapped; sub-ID 7E is non-realtime, 07 marks an MMC response, and one
        // extra byte breaks the six-byte length.
        assertNull(command(0xF0, 0x7F, 0x7F, 0x06, 0x04, 0xF7), "MMC fast forward");
        assertNull(command(0xF0, 0x7E, 0x7F, 0x06, 0x02, 0xF7), "non-realtime SysEx");
        assertNull(command(0xF0, 0x7F, 0x7F, 0x07, 0x02, 0xF7), "MMC response");
        assertNull(command(0xF0, 0x7F, 0x7F, 0x06, 0x02, 0x00, 0xF7), "wrong length");
        assertNull(MidiControlService.command(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100)), "note on");
    }

    @Test void enablingFailsReadablyAndStaysDisabled() throws Exception {
        try (MidiControlService midi = new MidiControlService(null); DatagramSocket taken = new DatagramSocket(0, LOOPBACK)) {
            assertEquals("No MIDI input device found.", assertThrows(Exception.class, () -> midi.setEnabled(true)).getMessage());
            System.setProperty(PORT, String.valueOf(taken.getLocalPort()));
            assertTrue(assertThrows(Exception.class, () -> midi.setEnabled(true)).getMessage()
                    .startsWith("Could not open MIDI input uRemote MIDI stand-in"));
            // After both failures control is still off and no inputs are listed.
            assertEquals(new MidiControlService.ControlState(false, true, List.of()), midi.controlState());
        }
    }
}
