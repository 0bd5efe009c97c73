package com.js.base.version;

import java.net.URI;

/** SKELETON: replaced by the update notice work. */
public final class VersionChecker {
    public record Result(boolean updateAvailable, String latestVersion, String message, URI downloadUrl) { }
}
