package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class WebHandlerTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    /** GET when body is null, else POST. */
    public static HttpResponse<String> call(int port, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String error(HttpResponse<String> response) { return new JSONObject(response.body()).getString("error"); }

    @Test void controlPageAndEndpointsThroughTheRuntime() throws Exception {
        AtomicReference<String> refusal = new AtomicReference<>();
        int port = freePort();
        try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", port), true,
                () -> { if (refusal.get() != null) throw new IOException(refusal.get()); })) {
            runtime.configureWebServer(null, null);
            assertTrue(runtime.startWebServer());
            HttpResponse<String> page = call(port, "/", null);
            assertEquals("text/html; charset=utf-8", page.headers().firstValue("Content-Type").orElse(""));
            assertTrue(page.body().contains("<title>uTrack Control</title>"));
            assertFalse(new JSONObject(call(port, "/api/state", null).body()).getBoolean("connected"));

            HttpResponse<String> connect = call(port, "/api/connect", "{\"id\":\"no-such-device\"}");
            assertEquals(409, connect.statusCode());
            assertFalse(error(connect).isBlank());
            HttpResponse<String> play = call(port, "/api/transport", "{\"command\":\"play\"}");
            assertEquals(409, play.statusCode());
            assertFalse(error(play).isBlank());
            refusal.set("Beta key required: no key");
            assertEquals("Beta key required: no key", error(call(port, "/api/transport", "{\"command\":\"stop\"}")));
            assertEquals("Beta key required: no key", error(call(port, "/api/connect", "{\"id\":\"no-such-device\"}")));
        }
    }

    @Test void badRequestsAndMissingServices() throws Exception {
        int port = freePort();
        try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", port), true, () -> { })) {
            assertTrue(runtime.startWebServer());
            assertEquals(400, call(port, "/api/transport", "{\"command\":\"rewind\"}").statusCode());
            assertEquals(400, call(port, "/api/connect", "not json").statusCode());
            assertEquals(400, call(port, "/api/connect", "{}").statusCode());
            for (String path : new String[] {"/nowhere", "/midi", "/license", "/?settings=logging", "/api/logging"})
                assertEquals(404, call(port, path, null).statusCode(), path);
            assertTrue(call(port, "/release-notes", null).body().contains("uRemoteManage " + AppInfo.version()));
        }
    }
}
