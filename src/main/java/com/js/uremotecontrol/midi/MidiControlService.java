package com.js.uremotecontrol.midi;

import com.js.uremoteweb.RemoteBackend;

import java.util.List;

/** SKELETON: replaced by the MIDI work. */
public final class MidiControlService implements AutoCloseable {
    public record ControlState(boolean enabled, boolean canToggle, List<String> inputs) { }
    public MidiControlService(RemoteBackend backend) { }
    public ControlState controlState() { return new ControlState(false, false, List.of()); }
    public void setEnabled(boolean enabled) throws Exception { }
    @Override public void close() { }
}
