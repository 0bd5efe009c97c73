/*
 * Declares what the rest of the program sees of the devices: immutable snapshots as records,
 * queries about the connection, and the connect, disconnect and transport actions. A caller reads
 * connectionIntentVersion and hands that number back to connect, so a connect based on an outdated
 * reading is cancelled rather than run. connectionSession returns a new identity for each
 * connection, so a holder can tell a new connection from the one it saw before.
 */
package com.js.uremoteweb;

import com.js.uremote.device.SyncStatus;

import java.io.IOException;
import java.util.List;

/** What the tray, the web UI and MIDI control see of the uTrack devices. */
public interface RemoteBackend {
    /** transport is one of STOPPED, PLAYING, PAUSED, RECORDING, or null while not connected. */
    record State(boolean connected, String deviceId, String transport, String title,
                 String recordingName, boolean preloading, boolean recording) {
    }

    record Device(String id, String name, String ip, boolean available, SyncStatus sync) {
    }

    /** loaded is null while the device has not said whether the playlist is loaded. */
    record PlaylistInfo(String path, String name, Boolean loaded) {
        /**
         * False only when loaded is null, that is, when the device has not said.
         */
        public boolean hasKnownStatus() { return loaded != null; }

        /**
         * False both when the playlist is not loaded and when that is still unknown.
         */
        public boolean isLoaded() { return Boolean.TRUE.equals(loaded); }
    }

    record Playlist(String deviceId, PlaylistInfo info) {
    }

    State state();

    List<Device> devices();

    /** Null while not connected. */
    Playlist playlist();

    /** A new object for each connection; null while not connected. */
    Object connectionSession();

    boolean isConnecting();

    boolean isReconnecting();

    String connectionTargetId();

    /** Bumped by each connect and disconnect. */
    long connectionIntentVersion();

    /**
     * Returns once the device has confirmed. Throws CancellationException when a newer intent
     * replaced this one.
     */
    void connect(String id, long intentVersion) throws IOException;

    void disconnect();

    void refreshAfterResume();

    /** command is one of play, pause, stop, record. */
    void transport(String command) throws IOException;
}
