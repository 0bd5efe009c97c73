/*
 * Holds one device's sync group state as an immutable record, and unknown() gives the value that
 * carries no information.
 */
package com.js.uremote.device;

/**
 * Sync group state a device reports. role is null for a device outside any group, masterId names
 * a slave's master, and masterPresent is null while unknown.
 */
public record SyncStatus(SyncRole role, String masterId, String label, Boolean masterPresent) {
    public SyncStatus { label = label == null ? "" : label; }

    public static SyncStatus unknown() { return new SyncStatus(null, null, "", null); }
}
