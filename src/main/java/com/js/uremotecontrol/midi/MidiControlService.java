/*
 * Opens every MIDI input device when enabled and attaches a receiver that decodes MMC transport
 * messages into backend transport commands. setEnabled and close hold the object lock while they
 * change the open device list and the state. Receivers and controlState read the volatile state
 * without taking that lock. Each decoded command is queued to the single worker thread, which
 * checks again that control is still enabled before calling backend.transport. After close the
 * worker refuses new tasks, so receivers only log and drop what arrives.
 */
package com.js.uremotecontrol.midi;

import com.js.uremoteweb.RemoteBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to every MIDI input while enabled and turns MIDI Machine Control transport messages into
 * the backend's transport commands. Everything else that arrives is ignored.
 */
public final class MidiControlService implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(MidiControlService.class);

    /** inputs holds the names of the open inputs, empty while disabled. */
    public record ControlState(boolean enabled, boolean canToggle, List<String> inputs) { }

    private final RemoteBackend backend;
    /**
     * A single daemon thread runs the backend calls, so Java Sound's thread never waits for the
     * device and never sees its failures.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "midi-control"); t.setDaemon(true); return t; });
    /**
     * Filled by setEnabled and emptied by closeInputs, which only the synchronized setEnabled and
     * close call, so the object lock guards it.
     */
    private final List<MidiDevice> open = new ArrayList<>();
    /** Read by the receivers and controlState without the lock; written under it. */
    private volatile ControlState state = new ControlState(false, true, List.of());

    public MidiControlService(RemoteBackend backend) { this.backend = backend; }

    /**
     * Does not wait for setEnabled, so the tray's 500 ms poll never blocks. canToggle is false only
     * while disabled and Java Sound can't list devices; with no inputs it stays true so that enabling
     * reports why.
     */
    public ControlState controlState() {
        // The field is read once, so the enabled test and the returned value come from the same
        // state.
        ControlState s = state;
        if (s.enabled()) return s;
        // The device list is fetched only to probe whether Java Sound works; its contents are not
        // used here.
        try { MidiSystem.getMidiDeviceInfo(); return s; }
        catch (RuntimeException | LinkageError ex) { return new ControlState(false, false, List.of()); }
    }

    /**
     * Enabling opens every input or none: when one can't be opened, the ones already opened are
     * closed again and the exception names the input.
     */
    public synchronized void setEnabled(boolean enabled) throws Exception {
        // Asking for the current state again does nothing, so a repeated enable opens no duplicate
        // inputs.
        if (enabled == state.enabled()) return;
        if (!enabled) { closeInputs(); return; }
        List<String> names = new ArrayList<>();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            try {
                MidiDevice device = MidiSystem.getMidiDevice(info);
                // Skips devices that offer no transmitter, such as output-only ports, and the
                // Sequencer and Synthesizer that Java Sound lists alongside ports; a count of -1
                // means unlimited and passes.
                if (device.getMaxTransmitters() == 0 || device instanceof Sequencer || device instanceof Synthesizer) continue;
                // The device joins open before its transmitter is fetched, so a failure in
                // getTransmitter or setReceiver still gets it closed in the catch.
                device.open(); open.add(device);
                device.getTransmitter().setReceiver(new Input(info.getName()));
                names.add(info.getName());
            } catch (MidiUnavailableException | RuntimeException ex) {
                // Closes every device opened so far and resets state, so a failed enable leaves
                // the service disabled with nothing open.
                closeInputs();
                throw new MidiUnavailableException("Could not open MIDI input " + info.getName() + ": " + ex.getMessage());
            }
        }
        // Each opened device also adds a name, so open is empty here too and the state stays
        // disabled.
        if (names.isEmpty()) throw new MidiUnavailableException("No MIDI input device found.");
        // The immutable copy lets controlState and the tray hand the list out without the lock.
        state = new ControlState(true, true, List.copyOf(names));
        LOG.info("MIDI control enabled on {}", names);
    }

    /**
     * shutdownNow drops queued commands and interrupts one in progress; later sends then hit
     * RejectedExecutionException.
     */
    @Override public synchronized void close() { closeInputs(); worker.shutdownNow(); }

    private void closeInputs() {
        boolean was = state.enabled();
        // The state is switched off before the devices close, so receivers and already queued
        // tasks see it and drop their commands.
        state = new ControlState(false, true, List.of());
        for (MidiDevice device : open) {
            try { device.close(); } catch (RuntimeException ex) { LOG.warn("Could not close MIDI input", ex); }
        }
        open.clear();
        if (was) LOG.info("MIDI control disabled");
    }

    /**
     * MMC is F0 7F &lt;device id&gt; 06 &lt;command&gt; F7; any device id is accepted. Returns the
     * transport command, or null for anything else.
     */
    static String command(MidiMessage message) {
        byte[] b = message.getMessage();
        // Only exactly six bytes are accepted. Bytes are signed, so b[2] < 0 rejects device ids
        // 0x80 and above while 0x00 to 0x7F pass, and the masks compare F0 and F7 as unsigned
        // values. For example, F0 7F 7F 06 02 F7 passes and maps to play.
        if (b.length != 6 || (b[0] & 0xFF) != 0xF0 || b[1] != 0x7F || b[2] < 0 || b[3] != 0x06 || (b[5] & 0xFF) != 0xF7) return null;
        return switch (b[4]) {
            case 0x01 -> "stop";
            case 0x02, 0x03 -> "play";
            case 0x06 -> "record";
            case 0x09 -> "pause";
            default -> null;
        };
    }

    /** Runs on Java Sound's thread; messages arriving after disabling are dropped. */
    private final class Input implements Receiver {
        private final String name;

        Input(String name) { this.name = name; }

        @Override public void send(MidiMessage message, long timeStamp) {
            String command = command(message);
            // Filtering before queueing keeps non-transport MIDI, and messages that arrive while
            // disabled, off the worker.
            if (command == null || !state.enabled()) return;
            try {
                // execute throws RejectedExecutionException once close has shut the worker down,
                // and the command is then only logged at debug level.
                worker.execute(() -> {
                    // Checked again on the worker because disabling may happen after the task was
                    // queued.
                    if (!state.enabled()) return;
                    try { backend.transport(command); LOG.info("MIDI {} from {}", command, name); }
                    catch (Exception ex) { LOG.warn("MIDI {} from {} failed: {}", command, name, ex.getMessage()); }
                });
            } catch (RejectedExecutionException ex) { LOG.debug("MIDI control closed; {} dropped", command); }
        }

        /**
         * The transmitter that feeds this receiver belongs to a device that closeInputs closes,
         * and the receiver holds only a name.
         */
        @Override public void close() { }
    }
}
