package com.js.uremoteweb;

import java.io.IOException;
import java.util.List;

/** SKELETON: replaced by the uTrack devices work. */
final class UTrackBackend implements RemoteBackend, AutoCloseable {
    UTrackBackend(URemoteRuntime.ControlGate gate) { }
    void startDiscovery() { }
    @Override public State state() { return new State(false, null, null, null, null, false, false); }
    @Override public List<Device> devices() { return List.of(); }
    @Override public Playlist playlist() { return null; }
    @Override public Object connectionSession() { return null; }
    @Override public boolean isConnecting() { return false; }
    @Override public boolean isReconnecting() { return false; }
    @Override public String connectionTargetId() { return null; }
    @Override public long connectionIntentVersion() { return 0; }
    @Override public void connect(String id, long intentVersion) throws IOException { throw new IOException("TODO"); }
    @Override public void disconnect() { }
    @Override public void refreshAfterResume() { }
    @Override public void transport(String command) throws IOException { throw new IOException("TODO"); }
    @Override public void close() { }
}
