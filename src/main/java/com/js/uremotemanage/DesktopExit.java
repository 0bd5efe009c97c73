/*
 * Ends the process with status 0 through System.exit, which runs the registered shutdown hooks.
 */
package com.js.uremotemanage;

/** Ends the desktop program; the shutdown hook closes the lifecycle. */
final class DesktopExit {
    private DesktopExit() {
    }

    static void fromTray() {
        System.exit(0);
    }
}
