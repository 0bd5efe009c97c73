/*
 * Immutable notification preferences with a JSON file form: load reads them, save writes them, and
 * allows answers whether one event type may be shown. A missing file yields defaults with every
 * type switched on. The types set is copied on construction, so later changes to the caller's set
 * do not reach the record.
 */
package com.js.uremotemanage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether notifications are shown and for which kinds of event. Stored as JSON, for example
 * {"enabled":true,"types":["CONNECTION","ERROR"]}.
 */
record NotificationSettings(boolean enabled, Set<NotificationSettings.Type> types) {
    enum Type { CONNECTION, TRANSPORT, RECORDING, PLAYLIST, ERROR }

    /** The set is copied and cannot be changed afterwards. */
    NotificationSettings {
        // Set.copyOf rejects a null set or null elements with NullPointerException and drops
        // duplicates.
        types = Set.copyOf(types);
    }

    static NotificationSettings defaults() {
        return new NotificationSettings(true, EnumSet.allOf(Type.class));
    }

    /** Lies beside the program's other per-user files, such as the instance lock. */
    static Path defaultPath() {
        return Path.of(System.getProperty("user.home"), ".uremotemanage", "notifications.json");
    }

    /**
     * A missing file gives the defaults. A file that can't be read throws IOException; bad JSON, a
     * missing field or an unknown type name throws IllegalArgumentException.
     */
    static NotificationSettings load(Path file) throws IOException {
        // Only a missing file gives the defaults; an existing file that can't be read goes on to
        // readString and throws there.
        if (!Files.exists(file)) return defaults();
        String text = Files.readString(file, StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            // Duplicate names in the file collapse into one entry.
            Set<Type> types = EnumSet.noneOf(Type.class);
            // A missing types or enabled field throws JSONException, which is wrapped below
            // together with the file path.
            JSONArray names = json.getJSONArray("types");
            for (int i = 0; i < names.length(); i++)
                types.add(Type.valueOf(names.getString(i)));
            return new NotificationSettings(json.getBoolean("enabled"), types);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Invalid notification settings in " + file, ex);
        }
    }

    /** Creates the folder when needed. Types are written in declaration order. */
    void save(Path file) throws IOException {
        // toAbsolutePath gives even a bare file name such as notifications.json a non-null parent.
        Files.createDirectories(file.toAbsolutePath().getParent());
        JSONArray names = new JSONArray();
        for (Type type : Type.values()) if (types.contains(type)) names.put(type.name());
        // Writes the object indented by two spaces and replaces any existing file content.
        Files.writeString(file, new JSONObject().put("enabled", enabled).put("types", names)
                .toString(2), StandardCharsets.UTF_8);
    }

    boolean allows(Type type) {
        // The main switch wins: with enabled false no type is allowed, whatever the set holds.
        return enabled && types.contains(type);
    }
}
