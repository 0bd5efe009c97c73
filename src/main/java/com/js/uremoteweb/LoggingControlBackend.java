/*
 * Backs the logging settings page: snapshot polls entries after a cursor, configure applies
 * settings, and export returns bytes.
 */
package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

/** Logging settings, live lines and export behind the logging settings page. */
public interface LoggingControlBackend {
    /** The settings and the live entries after the cursor. */
    JSONObject snapshot(long after);

    JSONObject configure(JSONObject input) throws IOException;

    byte[] export();
}
