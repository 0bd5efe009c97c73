package com.js.uremoteweb;

import com.js.uremotecontrol.midi.MidiControlService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** SKELETON: replaced by the web UI work. */
final class WebHandler implements HttpHandler {
    WebHandler(RemoteBackend backend, MidiControlService midi, LoggingControlBackend logging,
               AppVersionCheck versionCheck, LicenseBackend licensing) { }
    @Override public void handle(HttpExchange exchange) throws IOException { exchange.sendResponseHeaders(404, -1); exchange.close(); }
}
