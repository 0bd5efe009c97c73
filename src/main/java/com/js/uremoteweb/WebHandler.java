/*
 * One handler takes every request, chooses a branch from the method and path together, and turns
 * each exception type into a status code in handle. Pages are read from the classpath, while the
 * API branches call the backend or an optional service and usually reply with the full state JSON,
 * so a page can redraw from any answer. Each optional service is passed through need before use,
 * which turns a missing one into a 404 Answer.
 */
package com.js.uremoteweb;

import com.js.base.logging.LogLevel;
import com.js.base.logging.LogOutput;
import com.js.uremotecontrol.midi.MidiControlService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the pages and the JSON endpoints under /api/ they poll. The pages and endpoints of
 * logging, MIDI and licensing answer 404 when that service was not configured, as does any
 * other path. A refused or failed action answers 409 with {"error": message}, a body that is
 * not the expected JSON 400, and anything unexpected 500; the pages show the message.
 */
final class WebHandler implements HttpHandler {
    private static final Logger LOG = LoggerFactory.getLogger(WebHandler.class);
    /**
     * Classpath folder holding the pages and the stylesheet.
     */
    private static final String RESOURCES = "/com/js/uremoteweb/web/";

    private final RemoteBackend backend;
    private final MidiControlService midi;
    private final LoggingControlBackend logging;
    private final AppVersionCheck versionCheck;
    private final LicenseBackend licensing;

    WebHandler(RemoteBackend backend, MidiControlService midi, LoggingControlBackend logging,
               AppVersionCheck versionCheck, LicenseBackend licensing) {
        this.backend = backend; this.midi = midi; this.logging = logging;
        this.versionCheck = versionCheck; this.licensing = licensing;
    }

    /** Thrown to answer with a status and a message. */
    private static final class Answer extends Exception {
        final int status;
        /**
         * Built with no suppression and no stack trace, since it only carries a status and a
         * message.
         */
        Answer(int status, String message) { super(message, null, false, false); this.status = status; }
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange completes the response, whichever branch wrote it.
        try (exchange) {
            // Catch order matters: Answer keeps its own status; JSONException and
            // IllegalArgumentException, NumberFormatException included, give 400; backend and gate
            // failures arrive as IOException and give 409.
            try { route(exchange); }
            catch (Answer e) { fail(exchange, e.status, e.getMessage()); }
            catch (JSONException | IllegalArgumentException e) { fail(exchange, 400, e.getMessage()); }
            catch (IOException e) { fail(exchange, 409, e.getMessage()); }
            catch (CancellationException e) { fail(exchange, 409, "Replaced by a newer connect or disconnect"); }
            catch (Exception e) {
                LOG.warn("Web request {} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
                // The message can be null, and String.valueOf then turns it into the text null.
                fail(exchange, 500, String.valueOf(e.getMessage()));
            }
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        // The key joins method and path, for example "POST /api/connect"; any other method, HEAD
        // included, falls through to 404.
        switch (ex.getRequestMethod() + " " + path) {
            // The logging page is served only for exactly that query and only when logging is
            // configured; any other query gets the index.
            case "GET /" -> page(ex, "settings=logging".equals(query) ? need(logging, "logging.html") : "index.html");
            case "GET /midi" -> page(ex, need(midi, "midi.html"));
            case "GET /release-notes" -> page(ex, "release-notes.html");
            case "GET /license" -> page(ex, need(licensing, "license.html"));
            case "GET /style.css" -> page(ex, "style.css");
            case "GET /api/state" -> send(ex, 200, state());
            case "POST /api/connect" -> {
                String id = body(ex).getString("id");
                // Blocks this request's thread until the device confirms or the attempt fails.
                backend.connect(id, backend.connectionIntentVersion());
                send(ex, 200, state());
            }
            case "POST /api/disconnect" -> { backend.disconnect(); send(ex, 200, state()); }
            case "POST /api/transport" -> {
                String command = body(ex).getString("command");
                // Checked here so an unknown name answers 400; the backend would reject it as an
                // IOException, which answers 409.
                if (!UTrackBackend.COMMANDS.contains(command)) throw new Answer(400, "Unknown command: " + command);
                backend.transport(command);
                send(ex, 200, state());
            }
            case "GET /api/logging" -> {
                need(logging, null);
                // For example after=42 gives 42; any other query gives 0, and a value that is not
                // a number answers 400.
                long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0;
                send(ex, 200, logging.snapshot(after).put("levels", new JSONArray(LogLevel.values()))
                        .put("outputs", new JSONArray(LogOutput.values())));
            }
            case "POST /api/logging" -> send(ex, 200, need(logging, logging).configure(body(ex)));
            case "GET /api/logging/export" -> {
                byte[] text = need(logging, logging).export();
                // Makes the browser save the text as a file.
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"uRemoteManage-log.txt\"");
                send(ex, 200, "text/plain; charset=utf-8", text);
            }
            case "GET /api/midi" -> send(ex, 200, midiState());
            case "POST /api/midi" -> {
                MidiControlService service = need(midi, midi);
                boolean enabled = body(ex).getBoolean("enabled");
                try { service.setEnabled(enabled); }
                catch (Exception e) { throw new Answer(409, "MIDI control could not be switched: " + e.getMessage()); }
                send(ex, 200, midiState());
            }
            case "GET /api/license" -> send(ex, 200, need(licensing, licensing).snapshot());
            case "POST /api/license" -> send(ex, 200, need(licensing, licensing).activate(body(ex).getString("token")));
            default -> throw new Answer(404, "Not found: " + path);
        }
    }

    /** The value when the service is configured; 404 otherwise. */
    private static <T> T need(Object service, T value) throws Answer {
        if (service == null) throw new Answer(404, "Not available");
        return value;
    }

    /** Device list in group order, the connected device's state and playlist, and the update notice. */
    private JSONObject state() {
        RemoteBackend.State s = backend.state();
        JSONArray devices = new JSONArray();
        for (RemoteBackend.Device d : DeviceGroupOrder.order(backend.devices()))
            devices.put(new JSONObject().put("id", d.id()).put("name", d.name()).put("ip", d.ip())
                    .put("available", d.available()).put("sync", d.sync().label()));
        // org.json drops a key whose value is null, so deviceId, transport and the other fields
        // are absent while nothing is connected.
        JSONObject json = new JSONObject().put("connected", s.connected()).put("deviceId", s.deviceId())
                .put("transport", s.transport()).put("title", s.title()).put("recording", s.recording())
                .put("recordingName", s.recordingName()).put("preloading", s.preloading())
                .put("connecting", backend.isConnecting()).put("reconnecting", backend.isReconnecting())
                .put("target", backend.connectionTargetId()).put("devices", devices);
        RemoteBackend.Playlist playlist = backend.playlist();
        // The playlist is sent only while connected with known playlist info, and loaded is left
        // out while it is unknown.
        if (playlist != null && playlist.info() != null)
            json.put("playlist", new JSONObject().put("name", playlist.info().name())
                    .put("path", playlist.info().path()).put("loaded", playlist.info().loaded()));
        AppVersionCheck.Snapshot update = versionCheck == null ? null : versionCheck.snapshot();
        // The update key is present only when updateAvailable accepts the snapshot.
        if (AppVersionCheck.updateAvailable(update)) json.put("update", update.result().latestVersion());
        return json;
    }

    private JSONObject midiState() throws Answer {
        MidiControlService.ControlState s = need(midi, midi).controlState();
        return new JSONObject().put("enabled", s.enabled()).put("canToggle", s.canToggle())
                .put("inputs", new JSONArray(s.inputs()));
    }

    private static JSONObject body(HttpExchange ex) throws IOException, Answer {
        // The body is read fully as UTF-8; text that is not a JSON object answers 400.
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try { return new JSONObject(text); }
        catch (JSONException e) { throw new Answer(400, "Bad request body: " + e.getMessage()); }
    }

    /** A resource page; HTML pages get the running version in place of {{version}}. */
    private static void page(HttpExchange ex, String name) throws IOException {
        byte[] data;
        try (InputStream in = WebHandler.class.getResourceAsStream(RESOURCES + name)) {
            // A resource missing from the classpath surfaces as a 500.
            if (in == null) throw new IllegalStateException("Missing web resource " + name);
            data = in.readAllBytes();
        }
        boolean html = name.endsWith(".html");
        // Every {{version}} is replaced, and only in HTML.
        if (html) data = new String(data, StandardCharsets.UTF_8).replace("{{version}}", AppInfo.version())
                .getBytes(StandardCharsets.UTF_8);
        // Anything that is not HTML is served as CSS, since style.css is the only other resource.
        send(ex, 200, (html ? "text/html" : "text/css") + "; charset=utf-8", data);
    }

    private static void fail(HttpExchange ex, int status, String message) throws IOException {
        // A null message becomes an empty string, so the error key is always present.
        send(ex, status, new JSONObject().put("error", message == null ? "" : message));
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // -1 tells HttpServer there is no body; 0 would mean a chunked body.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }
}
