/*
 * Compares each snapshot with the one before it and passes a Message to the publisher for each
 * change worth reporting. accept keeps the previous snapshot; for a preloading snapshot it first
 * copies the earlier transport, title and recording name into it. It then handles connection
 * changes and passes same-session pairs to transport and to the playlist check. previous is a
 * plain field with no locking, so accept relies on having a single caller thread.
 */
package com.js.uremotemanage;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Turns successive backend snapshots into notification messages.
 *
 * <p>Rule: a message reports a change seen between two snapshots, never a state found. The very
 * first snapshot only sets the baseline, so a program that starts while connected says nothing.
 * After that, a new connection session reports "Connected to NAME" and a lost one "Disconnected
 * from NAME"; the first snapshot of a new session is otherwise baseline, so a device that is
 * already playing or has a playlist loaded when connected does not announce it. Within a session,
 * a value the device had not reported yet (no transport, unknown playlist status) is baseline too.
 * While the device preloads, transport and title are held at their last values and the change, if
 * any, is reported once preloading ends.
 */
final class NotificationTracker {
    /** transport is STOPPED, PLAYING, PAUSED, RECORDING or null; session is null while disconnected. */
    record Snapshot(boolean connected, Object session, String deviceId, String deviceName, String transport,
                    String title, String recordingName, boolean preloading, boolean playlistKnown,
                    boolean playlistLoaded, String playlistPath, String playlistName) { }

    record Message(NotificationSettings.Type type, String title, String body) { }

    private final Consumer<Message> publisher;
    /**
     * Null until the first accept. After that it holds the adjusted snapshot, not necessarily the
     * one passed in.
     */
    private Snapshot previous;

    NotificationTracker(Consumer<Message> publisher) {
        this.publisher = publisher;
    }

    /** Called from the single polling thread. */
    void accept(Snapshot now) {
        Snapshot before = previous;
        // Values are held only while the device is connected in the same session on both sides.
        // For example, PLAYING "A" followed by a preloading snapshot with STOPPED "B" is stored as
        // PLAYING "A", so nothing is published. When preloading ends with PLAYING "B", one Playing
        // message follows.
        if (before != null && now.preloading() && now.connected() && before.connected()
                && Objects.equals(before.session(), now.session()))
            now = new Snapshot(now.connected(), now.session(), now.deviceId(), now.deviceName(),
                    before.transport(), before.title(), before.recordingName(), true, now.playlistKnown(),
                    now.playlistLoaded(), now.playlistPath(), now.playlistName());
        // Storing the rewritten snapshot carries the held values through a preload of any length.
        previous = now;
        if (before == null) return;
        // A session change while still connected produces both messages: Disconnected from the old
        // name, then Connected to the new one.
        if (before.connected() && (!now.connected() || !Objects.equals(before.session(), now.session())))
            publish(NotificationSettings.Type.CONNECTION, "Disconnected",
                    "Disconnected from " + before.deviceName());
        if (!now.connected()) return;
        if (!before.connected() || !Objects.equals(before.session(), now.session())) {
            publish(NotificationSettings.Type.CONNECTION, "Connected", "Connected to " + now.deviceName());
            // The new session's first snapshot is a baseline, so the transport and playlist checks
            // are skipped for it.
            return;
        }
        transport(before, now);
        // A playlist counts as newly loaded when it was known not loaded, or another one was loaded.
        if (now.playlistKnown() && now.playlistLoaded() && before.playlistKnown()
                && (!before.playlistLoaded() || !Objects.equals(before.playlistPath(), now.playlistPath())))
            publish(NotificationSettings.Type.PLAYLIST, "Playlist loaded",
                    now.playlistName() != null ? now.playlistName() : now.playlistPath());
    }

    /**
     * Entering or leaving RECORDING is a recording message only, so stopping a recording is not
     * also reported as "Stopped". A new title while playing is reported as playing again.
     */
    private void transport(Snapshot before, Snapshot now) {
        String from = before.transport(), to = now.transport();
        // A missing transport on either side counts as a baseline, so the first state reported
        // after connecting is silent.
        if (from == null || to == null) return;
        boolean changed = !from.equals(to);
        // The RECORDING branches come first. For example, RECORDING to STOPPED gives only
        // Recording stopped, PLAYING to PLAYING with a new title gives Playing, and PAUSED to
        // PAUSED gives nothing.
        if (changed && to.equals("RECORDING"))
            publish(NotificationSettings.Type.RECORDING, "Recording started",
                    now.recordingName() != null ? now.recordingName() : "Recording");
        else if (changed && from.equals("RECORDING"))
            publish(NotificationSettings.Type.RECORDING, "Recording stopped",
                    before.recordingName() != null ? before.recordingName() : "Recording");
        else if (to.equals("PLAYING") && (changed || !Objects.equals(before.title(), now.title())))
            publish(NotificationSettings.Type.TRANSPORT, "Playing", Objects.toString(now.title(), now.deviceName()));
        else if (changed && to.equals("PAUSED"))
            publish(NotificationSettings.Type.TRANSPORT, "Paused", Objects.toString(now.title(), now.deviceName()));
        else if (changed && to.equals("STOPPED"))
            publish(NotificationSettings.Type.TRANSPORT, "Stopped", now.deviceName());
    }

    private void publish(NotificationSettings.Type type, String title, String body) {
        publisher.accept(new Message(type, title, body));
    }
}
