/*
 * Holds the product identifier and license request contact used in license snapshots; the beta-key
 * check returns false for every channel.
 */
package com.js.uremotemanage;

import com.js.uremoteweb.AppInfo;

/** App-owned licensing identity. */
public final class LicenseConfiguration {
    public static final String PRODUCT_ID = "uRemoteManage";
    public static final String REQUEST_EMAIL = "info@example-studio.example";

    public static boolean requiresBetaKey(AppInfo.ReleaseChannel channel) {
        return false;
    }

    private LicenseConfiguration() {
    }
}
