package com.js.uremoteweb;

import com.js.base.version.VersionChecker;

/** SKELETON: replaced by the update notice work. */
public final class AppVersionCheck implements AutoCloseable {
    public record Snapshot(String currentVersion, VersionChecker.Result result, String previewScenario) { }
    public void start() { }
    public Snapshot snapshot() { return null; }
    public static boolean updateAvailable(Snapshot snapshot) { return snapshot != null && snapshot.result() != null && snapshot.result().updateAvailable(); }
    @Override public void close() { }
}
