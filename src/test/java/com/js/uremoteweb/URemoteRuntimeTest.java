/*
 * Checks URemoteRuntime's lifecycle: startWebServer serves on the configured port when enabled,
 * returns false when disabled and throws IOException when the port is taken. close runs the
 * managed closeables last-registered-first, keeps going past one that throws, and stops the server
 * so the port refuses connections afterwards.
 */
package com.js.uremoteweb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class URemoteRuntimeTest {
    private static int freePort() throws IOException {
        // Binds port 0 to get a port the system assigns, then releases it for the runtime to bind.
        try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
    }

    @Test void startsWebServerAndClosesManagedInReverseOrder() throws Exception {
        int port = freePort();
        List<String> closed = new ArrayList<>();
        URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", port), true, () -> { });
        runtime.manage(() -> closed.add("first"));
        // This closeable throws, yet "first" still runs after it and runtime.close below completes
        // without throwing.
        runtime.manage(() -> { closed.add("second"); throw new IllegalStateException("close failure"); });
        assertTrue(runtime.startWebServer());
        // A successful connect shows the server is listening.
        new Socket("127.0.0.1", port).close();
        runtime.close();
        assertEquals(List.of("second", "first"), closed);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test void disabledOrTakenPortDoesNotServe() throws Exception {
        try (URemoteRuntime disabled = new URemoteRuntime(new WebServerConfig("127.0.0.1", freePort()), false, () -> { })) {
            assertFalse(disabled.startWebServer());
        }
        // Holding the port with a listening ServerSocket on the same address makes the runtime's
        // bind fail.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             URemoteRuntime runtime = new URemoteRuntime(new WebServerConfig("127.0.0.1", taken.getLocalPort()), true, () -> { })) {
            assertThrows(IOException.class, runtime::startWebServer);
        }
    }
}
