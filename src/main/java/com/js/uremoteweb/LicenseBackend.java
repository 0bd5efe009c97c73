/*
 * Reads licence state and activates a token, both as JSON, for the licence page.
 */
package com.js.uremoteweb;

import java.io.IOException;

import org.json.JSONObject;

/** Licence state and activation behind the /license page. */
public interface LicenseBackend {
    JSONObject snapshot();

    JSONObject activate(String token) throws IOException;
}
