package com.js.uremotemanage;

import java.util.function.Consumer;

/** SKELETON */
final class NotificationTracker {
    record Snapshot(boolean connected, Object session, String deviceId, String deviceName, String transport,
                    String title, String recordingName, boolean preloading, boolean playlistKnown,
                    boolean playlistLoaded, String playlistPath, String playlistName) { }
    record Message(NotificationSettings.Type type, String title, String body) { }
    NotificationTracker(Consumer<Message> publisher) { }
    void accept(Snapshot snapshot) { }
}
