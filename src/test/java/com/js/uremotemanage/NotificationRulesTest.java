package com.js.uremotemanage;

import static org.junit.jupiter.api.Assertions.*;

import com.js.uremotemanage.NotificationSettings.Type;
import com.js.uremotemanage.NotificationTracker.Message;
import com.js.uremotemanage.NotificationTracker.Snapshot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotificationRulesTest {
    @TempDir Path dir;

    @Test void settingsRoundTripAndUnreadableFile() throws Exception {
        Path file = dir.resolve("a/b/notifications.json");
        assertEquals(NotificationSettings.defaults(), NotificationSettings.load(file));
        NotificationService service = new NotificationService(null, file, (t, b) -> { });
        NotificationSettings chosen = new NotificationSettings(true, EnumSet.of(Type.ERROR, Type.PLAYLIST));
        service.save(chosen);
        assertEquals(chosen, new NotificationService(null, file, (t, b) -> { }).settings());
        assertFalse(chosen.allows(Type.TRANSPORT));
        Files.writeString(file, "{\"enabled\":true,\"types\":[\"NOISE\"]}");
        assertThrows(IllegalArgumentException.class, () -> NotificationSettings.load(file));
        Files.writeString(file, "{not json");
        assertThrows(IllegalArgumentException.class, () -> NotificationSettings.load(file));
        // Unreadable settings keep the default types but switch notifications off.
        NotificationSettings fallback = new NotificationService(null, file, (t, b) -> { }).settings();
        assertEquals(new NotificationSettings(false, EnumSet.allOf(Type.class)), fallback);
    }

    private static Snapshot snap(Object session, String transport, String title, boolean known, String playlist) {
        return new Snapshot(session != null, session, session == null ? null : "d1", session == null ? null : "Stage",
                transport, title, "Take 1", false, known, playlist != null, playlist, playlist);
    }

    @Test void trackerBaselineAndSessions() {
        List<String> out = new ArrayList<>();
        NotificationTracker tracker = new NotificationTracker(m -> out.add(m.type() + " " + m.title() + ": " + m.body()));
        Object first = new Object(), second = new Object();
        // The first snapshot is baseline even while connected and playing.
        tracker.accept(snap(first, "PLAYING", "Song", true, "Show"));
        tracker.accept(snap(first, "PLAYING", "Song", true, "Show"));
        assertEquals(List.of(), out);
        tracker.accept(snap(first, "PLAYING", "Encore", true, "Show"));
        tracker.accept(snap(first, "PAUSED", "Encore", true, "Show"));
        tracker.accept(snap(first, "RECORDING", null, true, "Show"));
        tracker.accept(snap(first, "STOPPED", null, true, "Other"));
        // A new session: the old one is left, the new one reported, its state taken as found.
        tracker.accept(snap(second, "PLAYING", "Song", false, null));
        tracker.accept(snap(second, "PLAYING", "Song", true, "Show"));
        tracker.accept(snap(null, null, null, false, null));
        assertEquals(List.of("TRANSPORT Playing: Encore", "TRANSPORT Paused: Encore",
                "RECORDING Recording started: Take 1", "RECORDING Recording stopped: Take 1",
                "PLAYLIST Playlist loaded: Other", "CONNECTION Disconnected: Disconnected from Stage",
                "CONNECTION Connected: Connected to Stage", "CONNECTION Disconnected: Disconnected from Stage"), out);
    }

    @Test void trackerHoldsTransportWhilePreloading() {
        List<Message> out = new ArrayList<>();
        NotificationTracker tracker = new NotificationTracker(out::add);
        Object s = new Object();
        tracker.accept(snap(s, "STOPPED", null, true, "Show"));
        tracker.accept(new Snapshot(true, s, "d1", "Stage", "PAUSED", "Song", null, true, true, true, "Show", "Show"));
        assertEquals(List.of(), out);
        tracker.accept(snap(s, "PLAYING", "Song", true, "Show"));
        assertEquals(List.of(new Message(Type.TRANSPORT, "Playing", "Song")), out);
    }

    @Test void sameErrorIsSentOnceWithin30Seconds() throws Exception {
        LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();
        try (NotificationService service = new NotificationService(null, dir.resolve("n.json"), (t, b) -> sent.add(b))) {
            service.error("Disk full");
            service.error("Disk full");
            service.error("Link lost");
            assertEquals("Disk full", sent.poll(5, TimeUnit.SECONDS));
            assertEquals("Link lost", sent.poll(5, TimeUnit.SECONDS));
            assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
        }
    }

    private static Path reply(Path dir, String json) throws IOException {
        return Files.writeString(dir.resolve("response.json"), json);
    }

    @Test void macResponseChecks() throws Exception {
        String bundle = ",\"bundleId\":\"" + NativeNotifications.MAC_BUNDLE_ID + "\"";
        Path missing = dir.resolve("none.json");
        assertThrows(IOException.class, () -> NativeNotifications.readMacResponse(missing, "r1"));
        assertTrue(NativeNotifications.readMacResponse(reply(dir, "{\"requestId\":\"r1\"" + bundle + ",\"ok\":true}"), "r1")
                .getBoolean("ok"));
        for (String bad : List.of("{\"requestId\":\"r2\"" + bundle + ",\"ok\":true}",
                "{\"requestId\":\"r1\",\"bundleId\":\"other\",\"ok\":true}",
                "{\"requestId\":\"r1\"" + bundle + ",\"ok\":\"true\"}", "{\"requestId\":", "x".repeat(40_000)))
            assertThrows(IOException.class, () -> NativeNotifications.readMacResponse(reply(dir, bad), "r1"), bad);
        assertEquals("a\tb\nc", NativeNotifications.clean("  a\tb\u0007\nc\u001b \r"));
        assertEquals(1_024, NativeNotifications.clean("y".repeat(2_000)).length());
        assertEquals("", NativeNotifications.clean(null));
    }

    @Test void macHelperIsExtractedFromTheZip() throws Exception {
        NativeNotifications natives = new NativeNotifications(dir.resolve("support"), "http://127.0.0.1/");
        Path app = natives.macHelper();
        assertEquals(dir.resolve("support/macOS/" + NativeNotifications.MAC_APP), app);
        assertTrue(Files.isExecutable(app.resolve("Contents/MacOS/notifier")));
        assertTrue(Files.readString(app.resolve("Contents/Info.plist")).contains(
                "<key>CFBundleIdentifier</key><string>" + NativeNotifications.MAC_BUNDLE_ID + "</string>"));
        // A helper lost from disk is installed again.
        Files.delete(app.resolve("Contents/MacOS/notifier"));
        assertEquals(app, natives.macHelper());
        assertTrue(Files.isExecutable(app.resolve("Contents/MacOS/notifier")));
    }
}
