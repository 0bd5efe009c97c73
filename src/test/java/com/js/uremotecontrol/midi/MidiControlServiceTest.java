package com.js.uremotecontrol.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MidiControlServiceTest {
    private static final String PORT = "uremote.midi.standin.port";

    @AfterEach void noStandIn() { System.clearProperty(PORT); }

    private static MidiMessage sysex(int... b) throws Exception {
        byte[] bytes = new byte[b.length];
        for (int i = 0; i < b.length; i++) bytes[i] = (byte) b[i];
        return new SysexMessage(bytes, bytes.length);
    }

    @Test void onlyMmcTransportMessagesBecomeCommands() throws Exception {
        assertEquals("stop", MidiControlService.command(sysex(0xF0, 0x7F, 0x7F, 0x06, 0x01, 0xF7)));
        assertEquals("play", MidiControlService.command(sysex(0xF0, 0x7F, 0x10, 0x06, 0x03, 0xF7)));
        assertEquals("record", MidiControlService.command(sysex(0xF0, 0x7F, 0x00, 0x06, 0x06, 0xF7)));
        assertEquals("pause", MidiControlService.command(sysex(0xF0, 0x7F, 0x7F, 0x06, 0x09, 0xF7)));
        assertNull(MidiControlService.command(sysex(0xF0, 0x7F, 0x7F, 0x06, 0x04, 0xF7)), "MMC fast forward");
        assertNull(MidiControlService.command(sysex(0xF0, 0x7E, 0x7F, 0x06, 0x02, 0xF7)), "non-realtime SysEx");
        assertNull(MidiControlService.command(sysex(0xF0, 0x7F, 0x7F, 0x07, 0x02, 0xF7)), "MMC response");
        assertNull(MidiControlService.command(sysex(0xF0, 0x7F, 0x7F, 0x06, 0x02, 0x00, 0xF7)), "wrong length");
        assertNull(MidiControlService.command(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100)), "note on");
    }

    @Test void enablingFailsReadablyAndStaysDisabled() throws Exception {
        try (MidiControlService midi = new MidiControlService(null);
             DatagramSocket taken = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            assertEquals("No MIDI input device found.", assertThrows(Exception.class, () -> midi.setEnabled(true)).getMessage());
            System.setProperty(PORT, String.valueOf(taken.getLocalPort()));
            assertTrue(assertThrows(Exception.class, () -> midi.setEnabled(true)).getMessage()
                    .startsWith("Could not open MIDI input uRemote MIDI stand-in"));
            assertFalse(midi.controlState().enabled());
            assertTrue(midi.controlState().canToggle());
            assertTrue(midi.controlState().inputs().isEmpty());
        }
    }
}
