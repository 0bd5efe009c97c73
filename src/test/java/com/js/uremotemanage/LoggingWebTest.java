/*
 * Drives the logging settings through the runtime's HTTP server on a free loopback port. It loads
 * the settings page and reads the state, then posts a change. It reads history from the earlier
 * cursor to find the service's own update entry, posts an unknown level, and downloads the export.
 * The Preferences node is unique per run and is removed in finally.
 */
package com.js.uremotemanage;

import static com.js.uremoteweb.WebHandlerTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.uremoteweb.URemoteRuntime;
import com.js.uremoteweb.WebHandlerTest;
import com.js.uremoteweb.WebServerConfig;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingWebTest {
    @Test void loggingSettingsThroughTheRuntime(@TempDir Path dir) throws Exception {
        Preferences node = Preferences.userRoot().node("uremotemanage-test/logging-" + System.nanoTime());
        int port = WebHandlerTest.freePort();
        try (URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", port), true, () -> { })) {
            runtime.configureWebServer(null, new LoggingControlService(node, dir.resolve("uRemoteManage.log")));
            assertTrue(runtime.startWebServer());
            assertTrue(call(port, "/?settings=logging", null).body().contains("<h1>Logging settings</h1>"));
            JSONObject before = new JSONObject(call(port, "/api/logging?after=0", null).body());
            assertEquals("INFO", before.getString("level"));

            // The posted body sets both level and output; the reply holds the new state.
            HttpResponse<String> changed = call(port, "/api/logging", "{\"level\":\"DEBUG\",\"output\":\"CONSOLE\"}");
            assertEquals(200, changed.statusCode());
            assertEquals("DEBUG", new JSONObject(changed.body()).getString("level"));
            // Reading after the earlier cursor shows that the service logged its own change.
            JSONObject after = new JSONObject(call(port, "/api/logging?after=" + before.getLong("cursor"), null).body());
            assertTrue(after.getJSONArray("entries").toString().contains("Logging settings updated"));

            // An unknown level gives 400 with an error message that names the value.
            HttpResponse<String> bad = call(port, "/api/logging", "{\"level\":\"LOUD\",\"output\":\"CONSOLE\"}");
            assertEquals(400, bad.statusCode());
            assertTrue(new JSONObject(bad.body()).getString("error").contains("LOUD"));

            // The export is served as a UTF-8 plain-text attachment and its header shows the DEBUG
            // level set above.
            HttpResponse<String> export = call(port, "/api/logging/export", null);
            assertEquals("attachment; filename=\"uRemoteManage-log.txt\"", export.headers().firstValue("Content-Disposition").orElse(""));
            assertEquals("text/plain; charset=utf-8", export.headers().firstValue("Content-Type").orElse(""));
            assertTrue(export.body().startsWith("# uRemoteManage: recent logging at DEBUG"));
        } finally {
            node.removeNode();
        }
    }
}
