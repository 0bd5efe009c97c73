package com.js.base.version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the maker's version-check library: reads a JSON update manifest
 * ({@code version}, optional {@code message} and {@code downloadUrl}) and compares its version with
 * the running one.
 */
public final class VersionChecker {
    private static final int TIMEOUT_MS = 10_000;
    private static final Pattern VERSION = Pattern.compile("(\\d{1,18}(?:\\.\\d{1,18})*)(?:-(.+))?");

    /** The message is never null; the download URL is null when the manifest names none. */
    public record Result(boolean updateAvailable, String latestVersion, String message, URI downloadUrl) { }

    private VersionChecker() {
    }

    /**
     * Fetches the manifest from a file: or http(s): address, with connect and read timeouts for the
     * latter. An unreadable address or manifest, or one whose version is missing or not of the form
     * compare() reads, or whose download URL does not parse, fails the check with an IOException.
     */
    public static Result check(URI manifest, String currentVersion) throws IOException {
        try {
            URLConnection connection = manifest.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            JSONObject json;
            try (InputStream in = connection.getInputStream()) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String latest = json.optString("version", "").trim();
            if (!valid(latest)) throw new IOException("Manifest has no valid version: '" + latest + "'");
            String url = json.optString("downloadUrl", "").trim();
            return new Result(compare(latest, currentVersion) > 0, latest, json.optString("message", ""),
                    url.isEmpty() ? null : URI.create(url));
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Unreadable update manifest " + manifest + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Compares dotted numeric parts, a missing part counting as 0 (1.10 > 1.9, 1.0 == 1.0.0). A text
     * after "-" marks a pre-release, older than the same number without it (1.2-beta < 1.2); two
     * pre-releases of one number compare as text, ignoring case. Any other text, such as "dev" when
     * running from classes, counts as 0, so any release is newer.
     */
    static int compare(String a, String b) {
        Matcher x = VERSION.matcher(valid(a) ? a : "0"), y = VERSION.matcher(valid(b) ? b : "0");
        x.matches();
        y.matches();
        String[] xn = x.group(1).split("\\."), yn = y.group(1).split("\\.");
        for (int i = 0; i < Math.max(xn.length, yn.length); i++) {
            int c = Long.compare(i < xn.length ? Long.parseLong(xn[i]) : 0, i < yn.length ? Long.parseLong(yn[i]) : 0);
            if (c != 0) return c;
        }
        String xs = x.group(2), ys = y.group(2);
        if (xs == null || ys == null) return xs == null ? (ys == null ? 0 : 1) : -1;
        return xs.compareToIgnoreCase(ys);
    }

    private static boolean valid(String version) {
        return version != null && VERSION.matcher(version).matches();
    }
}
