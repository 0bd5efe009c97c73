/*
 * Derives the running build's version, release channel and platform text from the jar manifest and
 * system properties.
 */
package com.js.uremoteweb;

import java.util.Locale;

/** Version and release channel of the running build. */
public final class AppInfo {
    public enum ReleaseChannel { RELEASE, BETA, DEVELOPMENT }

    private AppInfo() {
    }

    /** The jar manifest's Implementation-Version; "dev" when run from classes. */
    public static String version() {
        String version = AppInfo.class.getPackage().getImplementationVersion();
        return version == null || version.isBlank() ? "dev" : version;
    }

    public static ReleaseChannel channel() {
        String version = version().toLowerCase(Locale.ROOT);
        // Compared in lower case. For example, 1.2.0-SNAPSHOT is DEVELOPMENT, 2.0-Beta1 is BETA
        // and 1.4.2 is RELEASE.
        return version.equals("dev") || version.endsWith("-snapshot") ? ReleaseChannel.DEVELOPMENT
                : version.contains("beta") ? ReleaseChannel.BETA : ReleaseChannel.RELEASE;
    }

    /** Empty for a plain release. */
    public static String channelLabel() {
        return switch (channel()) { case RELEASE -> ""; case BETA -> "Beta"; case DEVELOPMENT -> "Development"; };
    }

    public static String platformLabel() {
        // For example, Linux amd64; a missing os.arch leaves a trailing space.
        return System.getProperty("os.name", "Unknown") + " " + System.getProperty("os.arch", "");
    }
}
