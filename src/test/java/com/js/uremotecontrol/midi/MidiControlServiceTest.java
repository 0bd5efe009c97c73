package com.js.uremotecontrol.midi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.Test;

class MidiControlServiceTest {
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
}
