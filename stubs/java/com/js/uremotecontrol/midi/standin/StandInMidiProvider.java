/*
 * Exposes one shared MIDI input through the provider only while the port property is set;
 * getDevice hands out that same Input for its info and rejects any other. Opening binds a loopback
 * UDP socket and starts a daemon thread that turns each datagram into a MIDI message and sends it
 * to the receiver of every registered transmitter. Transmitters join a copy-on-write list when
 * created and leave it when closed. Closing the device closes the socket, which ends the reader's
 * receive loop, and then closes each transmitter.
 */
package com.js.uremotecontrol.midi.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a MIDI controller, for runs on a machine without one. Offers one MIDI input device
 * only when the system property uremote.midi.standin.port is set. While open, the device listens
 * on UDP 127.0.0.1:&lt;port&gt; and passes each datagram's bytes on as one MIDI message
 * (a SysexMessage when the first byte is F0, a ShortMessage otherwise) to its transmitters'
 * receivers. Never active in a normal start.
 */
public final class StandInMidiProvider extends MidiDeviceProvider {
    private static final Logger LOG = LoggerFactory.getLogger(StandInMidiProvider.class);
    static final String PORT_PROPERTY = "uremote.midi.standin.port";
    private static final MidiDevice.Info INFO = new MidiDevice.Info("uRemote MIDI stand-in", "uRemote",
            "MIDI input fed from a loopback UDP port", "1") { };
    /** One device per JVM, as Java Sound's own providers hand out the same device for an info. */
    private static final Input DEVICE = new Input();

    @Override public MidiDevice.Info[] getDeviceInfo() {
        return System.getProperty(PORT_PROPERTY) == null ? new MidiDevice.Info[0] : new MidiDevice.Info[] {INFO};
    }

    @Override public MidiDevice getDevice(MidiDevice.Info info) {
        if (!isDeviceSupported(info)) throw new IllegalArgumentException("Not the MIDI stand-in: " + info);
        return DEVICE;
    }

    private static final class Input implements MidiDevice {
        private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();
        private DatagramSocket socket;

        @Override public Info getDeviceInfo() { return INFO; }

        @Override public synchronized void open() throws MidiUnavailableException {
            if (socket != null) return;
            try {
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "").trim());
                DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                Thread reader = new Thread(() -> read(s), "midi-stand-in"); reader.setDaemon(true);
                socket = s; reader.start();
                LOG.info("MIDI stand-in listening on {}", s.getLocalSocketAddress());
            } catch (IOException | NumberFormatException ex) {
                throw (MidiUnavailableException) new MidiUnavailableException("UDP port " + System.getProperty(PORT_PROPERTY)
                        + ": " + ex.getMessage()).initCause(ex);
            }
        }

        @Override public synchronized void close() {
            if (socket != null) socket.close();
            socket = null;
            transmitters.forEach(Transmitter::close);
        }

        @Override public synchronized boolean isOpen() { return socket != null; }

        private void read(DatagramSocket s) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            while (!s.isClosed()) {
                try { s.receive(packet); }
                catch (IOException ex) { return; }
                byte[] b = Arrays.copyOf(packet.getData(), packet.getLength());
                try {
                    if (b.length == 0) continue;
                    MidiMessage m = (b[0] & 0xFF) == 0xF0 ? new SysexMessage(b, b.length)
                            : new ShortMessage(b[0] & 0xFF, b.length > 1 ? b[1] : 0, b.length > 2 ? b[2] : 0);
                    for (Transmitter t : transmitters) { Receiver r = t.getReceiver(); if (r != null) r.send(m, -1); }
                } catch (InvalidMidiDataException ex) { LOG.warn("MIDI stand-in dropped {} bytes: {}", b.length, ex.getMessage()); }
            }
        }

        @Override public long getMicrosecondPosition() { return -1; }
        @Override public int getMaxReceivers() { return 0; }
        @Override public int getMaxTransmitters() { return -1; }
        @Override public Receiver getReceiver() throws MidiUnavailableException { throw new MidiUnavailableException("The MIDI stand-in is an input only"); }
        @Override public List<Receiver> getReceivers() { return List.of(); }
        @Override public List<Transmitter> getTransmitters() { return List.copyOf(transmitters); }

        @Override public Transmitter getTransmitter() {
            Transmitter t = new Transmitter() {
                private volatile Receiver receiver;
                @Override public void setReceiver(Receiver r) { receiver = r; }
                @Override public Receiver getReceiver() { return receiver; }
                @Override public void close() { transmitters.remove(this); }
            };
            transmitters.add(t);
            return t;
        }
    }
}
