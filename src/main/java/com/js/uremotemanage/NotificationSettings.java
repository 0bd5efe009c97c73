package com.js.uremotemanage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

/** SKELETON */
record NotificationSettings(boolean enabled, Set<NotificationSettings.Type> types) {
    enum Type { CONNECTION, TRANSPORT, RECORDING, PLAYLIST, ERROR }
    static NotificationSettings defaults() { return new NotificationSettings(true, EnumSet.allOf(Type.class)); }
    static Path defaultPath() { return Path.of(System.getProperty("user.home"), ".uremotemanage", "notifications.json"); }
    static NotificationSettings load(Path file) throws IOException { return defaults(); }
    void save(Path file) throws IOException { }
    boolean allows(Type type) { return enabled && types.contains(type); }
}
