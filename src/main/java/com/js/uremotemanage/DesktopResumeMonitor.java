/*
 * Runs a caller-supplied refresh whenever the desktop reports that the system woke from sleep.
 * install always returns a monitor, but registers it only when the platform supports sleep events.
 * Otherwise the monitor stays inert and close does nothing.
 */
package com.js.uremotemanage;

import java.awt.Desktop;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Listens for desktop sleep-resume events and triggers a fresh discovery sweep. */
final class DesktopResumeMonitor implements SystemSleepListener, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(DesktopResumeMonitor.class);
    private final Runnable refresh;
    /**
     * Non-null only while registered, so close unregisters at most once.
     */
    private Desktop desktop;

    DesktopResumeMonitor(Runnable refresh) {
        this.refresh = refresh;
    }

    static DesktopResumeMonitor install(Runnable refresh) {
        DesktopResumeMonitor monitor = new DesktopResumeMonitor(refresh);
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
                    desktop.addAppEventListener(monitor);
                    monitor.desktop = desktop;
                }
            }
        } catch (UnsupportedOperationException | SecurityException e) {
            // Unsupported or denied desktop access is logged at debug level and leaves the monitor
            // unregistered instead of propagating.
            LOG.debug("Desktop wake events unavailable; using network/resume monitor", e);
        }
        return monitor;
    }

    @Override public void systemAboutToSleep(SystemSleepEvent event) {
        // Nothing to do before sleep.
    }

    @Override public void systemAwoke(SystemSleepEvent event) {
        LOG.info("System resumed; refreshing device discovery");
        refresh.run();
    }

    @Override public void close() {
        if (desktop != null) {
            desktop.removeAppEventListener(this);
            desktop = null;
        }
    }
}
