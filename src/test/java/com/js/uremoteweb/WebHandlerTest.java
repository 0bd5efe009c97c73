/*
 * Runs a URemoteRuntime with its web server on a free loopback port, finds a UTrackStandIn through
 * the discovery system properties, and talks to it over HTTP with java.net.http. The first test
 * follows the control page, then polls /api/state until a device appears before calling
 * /api/connect and /api/transport; errors come back as JSON with an error field. The second test
 * needs no device and checks the 400 and 404 answers and the release notes page.
 */
package com.js.uremoteweb;

import com.js.uremote.standin.UTrackStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class WebHandlerTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Binds port 0 for a system-assigned port and releases it, so the runtime can bind it next.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    /** GET when body is null, else POST. */
    public static HttpResponse<String> call(int port, String path, String body) throws Exception {
        // The path is appended as given, so it must start with "/" and may carry a query such as
        // "/?settings=logging".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Reads the error text from a JSON body; getString throws when the field is missing, which
     * fails the test.
     */
    private static String error(HttpResponse<String> response) { return new JSONObject(response.body()).getString("error"); }

    @Test void controlPageAndEndpointsThroughTheRuntime() throws Exception {
        AtomicReference<String> refusal = new AtomicReference<>();
        int port = freePort();
        try (UTrackStandIn standIn = UTrackStandIn.start(0)) {
            UTrackStandIn.Device device = standIn.add("d1", "Stage", null, null);
            System.setProperty("uremote.discovery.address", "127.0.0.1");
            System.setProperty("uremote.discovery.port", String.valueOf(standIn.port()));
            try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", port), true,
                    () -> { if (refusal.get() != null) throw new IOException(refusal.get()); })) {
                runtime.startDiscovery();
                assertTrue(runtime.startWebServer());
                HttpResponse<String> page = call(port, "/", null);
                assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").orElse(""));
                assertTrue(page.body().contains("<title>uTrack Control</title>"));
                // Polls /api/state every 20 ms for up to 5 seconds until its devices array is not
                // empty, failing with "no device".
                for (long end = System.nanoTime() + 5_000_000_000L; new JSONObject(call(port, "/api/state", null).body())
                        .getJSONArray("devices").isEmpty(); Thread.sleep(20)) assertTrue(System.nanoTime() < end, "no device");

                HttpResponse<String> unknown = call(port, "/api/connect", "{\"id\":\"no-such-device\"}");
                // An id the backend does not know is answered with 409 and a non-blank error text.
                assertEquals(409, unknown.statusCode());
                assertFalse(error(unknown).isBlank());
                JSONObject connected = new JSONObject(call(port, "/api/connect", "{\"id\":\"d1\"}").body());
                assertTrue(connected.getBoolean("connected"));
                // The connect response already carries the device's playlist, named "Show" since
                // the device was added without one.
                assertEquals("Show", connected.getJSONObject("playlist").getString("name"));
                // The transport response reports the state after the command, here PLAYING.
                assertEquals("PLAYING", new JSONObject(call(port, "/api/transport", "{\"command\":\"play\"}").body()).getString("transport"));
                call(port, "/api/transport", "{\"command\":\"stop\"}");
                // pause after stop fails, and the backend's message comes through the HTTP layer
                // unchanged.
                assertEquals("Nothing is playing.", error(call(port, "/api/transport", "{\"command\":\"pause\"}")));
                refusal.set("Beta key required: no key");
                assertEquals("Beta key required: no key", error(call(port, "/api/transport", "{\"command\":\"play\"}")));
                // pause reached the device although it failed, while the play refused by the gate
                // never did.
                assertEquals(List.of("play", "stop", "pause"), device.commands());
            } finally {
                System.clearProperty("uremote.discovery.address");
                System.clearProperty("uremote.discovery.port");
            }
        }
    }

    @Test void badRequestsAndMissingServices() throws Exception {
        int port = freePort();
        try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", port), true, () -> { })) {
            assertTrue(runtime.startWebServer());
            // An unknown command and a body that is not JSON are both answered with 400.
            assertEquals(400, call(port, "/api/transport", "{\"command\":\"rewind\"}").statusCode());
            assertEquals(400, call(port, "/api/connect", "not json").statusCode());
            // Each of these paths, the query form included, is answered with 404.
            for (String path : new String[] {"/nowhere", "/midi", "/license", "/?settings=logging", "/api/logging"})
                assertEquals(404, call(port, path, null).statusCode(), path);
            // The release notes page names the app together with AppInfo.version().
            assertTrue(call(port, "/release-notes", null).body().contains("uRemoteManage " + AppInfo.version()));
        }
    }
}
