/*
 * Starts the desktop tray application only if it can acquire a single-instance lock, showing a
 * dialog and exiting with 1 on lock errors or 0 on a duplicate launch. DesktopLifecycle builds the
 * runtime, the optional license service, MIDI control, the version check and the tray, then starts
 * discovery, the version check and the web server. A web server that fails or is disabled is
 * reported in the tray rather than ending the program. A shutdown hook and any startup failure
 * both call close, which runs at most once and tears down the tray, the runtime, logging and the
 * lock in that order.
 */
package com.js.uremotemanage;

import com.js.base.logging.LoggingManager;
import com.js.uremotecontrol.midi.MidiControlService;
import com.js.uremoteweb.AppInfo;
import com.js.uremoteweb.AppVersionCheck;
import com.js.uremoteweb.URemoteRuntime;
import com.js.uremoteweb.WebServerConfig;

import java.awt.GraphicsEnvironment;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Composition root for the desktop tray version. */
public class URemoteManage {
    private static final Logger LOG = LoggerFactory.getLogger(URemoteManage.class);

    public static void main(String[] args) throws Exception {
        TrayApplication.configurePlatform();
        DesktopInstanceLock lock;
        try {
            // A null result means another instance holds the lock.
            lock = DesktopInstanceLock.tryAcquire(DesktopInstanceLock.defaultPath());
        } catch (IOException | RuntimeException e) {
            LOG.error("Could not acquire the desktop instance lock", e);
            showStartupMessage("uRemoteManage could not check whether it is already running."
                    + "\nCheck access to your user folder and try again.", true);
            System.exit(1);
            // The return is needed because the compiler does not treat System.exit as ending the
            // method, and lock must be definitely assigned below.
            return;
        }
        if (lock == null) {
            LOG.info("uRemoteManage is already running; ignoring duplicate launch");
            showStartupMessage("uRemoteManage is already running."
                    + "\nUse the U icon in the system tray or menu bar.", false);
            System.exit(0);
            return;
        }
        DesktopLifecycle lifecycle = new DesktopLifecycle(lock);
        // The hook's close is a no-op if a failed start has already closed the lifecycle.
        Runtime.getRuntime().addShutdownHook(new Thread(lifecycle::close, "uremote-manage-shutdown"));
        try {
            lifecycle.start();
        } catch (Exception e) {
            LOG.error("uRemoteManage could not start", e);
            // Exits with status 1 even if close itself throws.
            try {
                lifecycle.close();
            } finally {
                System.exit(1);
            }
        }
    }

    private static void showStartupMessage(String message, boolean error) {
        if (GraphicsEnvironment.isHeadless())return;
        try {
            JOptionPane.showMessageDialog(null, message, "uRemoteManage",
                    error ? JOptionPane.ERROR_MESSAGE
                            : JOptionPane.INFORMATION_MESSAGE);
        } catch (RuntimeException e) {
            LOG.warn("Could not display startup message", e);
        }
    }

    private static final class DesktopLifecycle implements AutoCloseable {
        private final DesktopInstanceLock lock;
        private URemoteRuntime runtime;
        private TrayApplication tray;
        private boolean closed;

        DesktopLifecycle(DesktopInstanceLock lock) {
            this.lock = lock;
        }

        /**
         * start and close are synchronized on the lifecycle, so a shutdown hook waits for start to
         * finish before closing.
         */
        synchronized void start() throws Exception {
            if (closed) throw new IllegalStateException("Desktop application is closed");
            LoggingControlService logging = new LoggingControlService();
            WebServerConfig config = WebServerConfig.fromSystemProperties();
            // The license service exists only for channels that require a beta key. When it
            // exists, the web server is forced on and control calls go through requireControl;
            // otherwise the web server follows the uremote.web.enabled property, defaulting to
            // true, and the control check does nothing.
            LicenseService beta = LicenseConfiguration.requiresBetaKey(AppInfo.channel())
                    ? new LicenseService() : null;
            runtime = new URemoteRuntime(
                    config, beta != null || Boolean.parseBoolean(
                            System.getProperty("uremote.web.enabled", "true")),
                    beta == null ? () -> { } : beta::requireControl);
            if (beta != null) { runtime.manage(beta); runtime.configureLicensing(beta); beta.start(); }
            MidiControlService midi = runtime.manage(new MidiControlService(runtime.backend()));
            runtime.configureWebServer(midi, logging);
            AppVersionCheck versionCheck = runtime.manage(new AppVersionCheck());
            runtime.configureVersionCheck(versionCheck);
            tray = new TrayApplication(config, () -> {
                LOG.info("Quit uRemoteManage requested from tray menu"); DesktopExit.fromTray();
            }, runtime.backend(), midi, versionCheck, beta);
            // The tray starts before discovery and the web server, so its Quit item is available
            // even if the web server fails.
            tray.start();
            runtime.startDiscovery();
            versionCheck.start();
            boolean started;
            try {
                // A false result means the web server is disabled, while an exception means it
                // could not start. Both are shown in the tray.
                started = runtime.startWebServer();
            } catch (IOException | RuntimeException e) {
                LOG.error("Webserver could not start; Quit remains available in the tray menu", e);
                tray.webServerUnavailable("Web server unavailable");
                return;
            }
            if (started) tray.webServerStarted();
            else tray.webServerUnavailable("Web server disabled");
        }

        /**
         * Each step runs in a finally block of the one before, so a failure in one step does not
         * skip the later ones.
         */
        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            try {
                if (tray != null) tray.close();
            } finally {
                try {
                    if (runtime != null) runtime.close();
                } finally {
                    try {
                        LoggingManager.shutdown();
                    } finally {
                        try {
                            lock.close();
                        } catch (IOException e) {
                            // Written to stderr because logging has already been shut down at this
                            // point.
                            System.err.println("Could not close desktop instance lock: " + e);
                        }
                    }
                }
            }
        }
    }
}
