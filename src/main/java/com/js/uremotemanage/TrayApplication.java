/*
 * Runs the desktop system-tray front end. start() builds an AWT popup menu and tray icon on the
 * event thread. Afterwards the menu and icon follow several sources: device views from a callback,
 * the MIDI control state polled on one daemon worker, update and license polls on one-second Swing
 * timers, and the web-server start and stop calls. Background threads hand UI work to the event
 * thread with EventQueue.invokeLater, and each of those tasks first checks the closed flag.
 * close() stops the services first, then on the event thread sets closed, stops the timers, closes
 * the windows and removes the icon.
 */
package com.js.uremotemanage;

import com.js.uremotecontrol.midi.MidiControlService;
import com.js.uremoteweb.AppVersionCheck;
import com.js.uremoteweb.RemoteBackend;
import com.js.uremoteweb.WebServerConfig;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns every tray widget and helper window; the package-private methods are how the application
 * startup code drives it.
 */
final class TrayApplication implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(TrayApplication.class);

    private final URI webUri;
    private final LicenseService license;
    private MenuItem licenseStatus, openLicense;
    private TrayLicenseMenu licenseMenu;
    /**
     * Swing timer, so refreshLicense runs on the event thread every second; start() starts it only
     * when a license service was given.
     */
    private final Timer licensePoll = new Timer(1_000, e -> refreshLicense());
    private final Runnable quit;
    /**
     * quitting makes requestQuit run the quit action at most once and blocks new browser opens
     * after that; browserOpening allows one opener thread at a time.
     */
    private final AtomicBoolean quitting = new AtomicBoolean(), browserOpening = new AtomicBoolean();
    private TrayIcon icon;
    /**
     * One frame array per status, filled in start() at the tray's icon size; frame 0 is the still
     * image and the pulse timer cycles through the rest.
     */
    private final Map<TrayImages.Status, Image[]> statusImages =
            new EnumMap<>(TrayImages.Status.class);
    /**
     * Advances the icon animation every 200 ms, and only while the status is CONNECTING.
     */
    private final Timer connectionPulse =
            new Timer(200, event -> advanceConnectionPulse());
    private TrayImages.Status trayStatus = TrayImages.Status.DISCONNECTED;
    private int pulseFrame;
    private String connectionDescription = "No uTrack connected";
    private String webDescription = "Web server starting";
    private MenuItem openWeb, openMidi; private CheckboxMenuItem enableMidi;
    private final MidiControlService midi;
    /**
     * True while a setEnabled request runs on midiWorker; it rejects a second toggle and keeps the
     * checkbox disabled until the request ends.
     */
    private final AtomicBoolean midiChanging = new AtomicBoolean();
    /**
     * A single daemon thread, so MIDI polls and toggles run one at a time in submission order and
     * do not keep the JVM alive.
     */
    private final ScheduledExecutorService midiWorker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tray-midi-control"); t.setDaemon(true); return t; });
    private MenuItem openLogging; private final AboutWindow about;
    private MenuItem openPhone; private final PhoneAccessWindow phoneAccess;
    private Menu devicesMenu; private final TrayDevices devices; private DesktopResumeMonitor resumeMonitor;
    private final NotificationService notifications;
    private final NotificationWindow notificationWindow;
    private final NotificationErrors notificationErrors;
    private final AppVersionCheck updates;
    private final UpdateWindow updateWindow = new UpdateWindow();
    private final Timer updatePoll = new Timer(1_000, e -> refreshUpdate());
    /**
     * closed is set on the event thread in close(). shownUpdate holds the last snapshot passed to
     * updateWindow, so the window is refreshed only when the snapshot changes.
     */
    private PopupMenu appMenu; private WindowsTrayMenu windowsTrayMenu; private MenuItem updateItem; private AppVersionCheck.Snapshot shownUpdate; private boolean closed;

    TrayApplication(WebServerConfig config,Runnable quit){this(config,quit,null);}
    TrayApplication(WebServerConfig config,Runnable quit,RemoteBackend backend){this(config,quit,backend,null);}
    TrayApplication(WebServerConfig config,Runnable quit,RemoteBackend backend,MidiControlService midi){this(config,quit,backend,midi,null);}
    TrayApplication(WebServerConfig config,Runnable quit,RemoteBackend backend,MidiControlService midi,AppVersionCheck updates){this(config,quit,backend,midi,updates,null);}
    /**
     * Every shorter constructor passes null for the helpers it omits. Without a backend there is
     * no device menu. Without a license service, device selection is always allowed and no license
     * items are built. A null quit fails only after the windows have been created.
     */
    TrayApplication(WebServerConfig config,Runnable quit,RemoteBackend backend,MidiControlService midi,AppVersionCheck updates,LicenseService license){
        this.license=license; this.updates=updates; this.midi=midi; this.notifications=new NotificationService(backend,browserUri(config));
        notificationWindow=new NotificationWindow(notifications);
        notificationErrors=new NotificationErrors(notifications);
        webUri = browserUri(config);
        // The license label falls back to an empty string, and the license-page action is null
        // when no license service exists.
        about = new AboutWindow(() -> openBrowser(webUri.resolve("/release-notes")),()->license==null?"":license.trayLabel(),license==null?null:()->openBrowser(webUri.resolve("/license")));
        phoneAccess = new PhoneAccessWindow(config);
        devices = backend == null ? null : new TrayDevices(backend,this::renderDevices,()->license==null||license.controlAllowed());
        this.quit = Objects.requireNonNull(quit, "quit");
    }

    static boolean isMacOS(){return System.getProperty("os.name","").toLowerCase(Locale.ROOT).startsWith("mac");}
    /**
     * On macOS only: the app runs as a UI element with no Dock icon, and template tray images are
     * enabled.
     */
    static void configurePlatform(){if(isMacOS()){System.setProperty("apple.awt.UIElement","true"); System.setProperty("apple.awt.enableTemplateImages", "true");}}
    static URI browserUri(WebServerConfig config){ String host=config.bindAddress(); if(host.startsWith("[")&&host.endsWith("]"))host=host.substring(1,host.length()-1); if(host.equals("0.0.0.0"))host="localhost"; else if(host.equals("::")||host.equals("0:0:0:0:0:0:0:0"))host="::1"; try{return new URI("http",null,host,config.httpPort(),"/",null,null);}catch(URISyntaxException e){throw new IllegalArgumentException("Invalid web server address: "+config.bindAddress(),e);}}

    /**
     * Needs a desktop session with a tray. The menu is built synchronously on the event thread, so
     * a failure there reaches the caller wrapped in InvocationTargetException.
     */
    void start() throws Exception {
        if(GraphicsEnvironment.isHeadless()||!SystemTray.isSupported())throw new IllegalStateException("A desktop session with a system tray is required");
        // A second call inside this block returns without building a second icon; a call after
        // close() fails.
        onEventThread(()->{if(closed)throw new IllegalStateException("Tray is closed"); if(icon!=null)return; SystemTray tray=SystemTray.getSystemTray(); PopupMenu menu=new PopupMenu(); appMenu=menu;
            // The license items stay disabled until webServerStarted, because they open pages
            // served by the web server.
            if(license!=null){licenseStatus=new MenuItem(license.trayLabel()); licenseStatus.setEnabled(false); openLicense=new MenuItem("License"); openLicense.setEnabled(false); openLicense.addActionListener(e->openBrowser(webUri.resolve("/license")));}
            // This placeholder stays until the first renderDevices call rebuilds the submenu.
            if(devices!=null){devicesMenu=new Menu("Devices (0)");MenuItem empty=new MenuItem("No devices found");empty.setEnabled(false);devicesMenu.add(empty);menu.add(devicesMenu);menu.addSeparator();}
            // The web-dependent items start disabled; webServerStarted and webServerUnavailable
            // toggle them together.
            openWeb = new MenuItem("uTrack Control"); openWeb.setEnabled(false); openWeb.addActionListener(e -> openBrowser()); menu.add(openWeb);
            openPhone = new MenuItem("Open on phone / tablet"); openPhone.setEnabled(false);
            openPhone.addActionListener(e -> phoneAccess.show()); menu.add(openPhone);
            Menu appSettings = new Menu("App Settings"); Menu midiMenu = new Menu("MIDI Control");
            enableMidi = new CheckboxMenuItem("Enable MIDI Control");
            enableMidi.setEnabled(false);
            // The listener passes the user's new state; changeMidiEnabled then disables the box
            // until the worker reports back.
            enableMidi.addItemListener(e -> changeMidiEnabled(enableMidi.getState()));
            midiMenu.add(enableMidi); midiMenu.addSeparator();
            openMidi = new MenuItem("Settings"); openMidi.setEnabled(false);
            openMidi.addActionListener(e -> openBrowser(webUri.resolve("/midi")));
            midiMenu.add(openMidi); appSettings.add(midiMenu);
            MenuItem openNotifications = new MenuItem("Notifications");
            openNotifications.addActionListener(e -> notificationWindow.show());
            appSettings.add(openNotifications);
            openLogging = new MenuItem("Logging"); openLogging.setEnabled(false);
            openLogging.addActionListener(e -> openBrowser(webUri.resolve("/?settings=logging")));
            appSettings.add(openLogging);
            MenuItem openAbout = new MenuItem("About");
            openAbout.addActionListener(e -> about.show());
            appSettings.add(openAbout);
            menu.add(appSettings);
            // TrayLicenseMenu receives the existing items, and refreshLicense applies the current
            // license state at once.
            if(license!=null){licenseMenu=new TrayLicenseMenu(menu,appSettings,licenseStatus,openLicense,openAbout);refreshLicense();}
            menu.addSeparator(); MenuItem quitItem = new MenuItem("Quit uRemoteManage"); quitItem.addActionListener(e -> requestQuit()); menu.add(quitItem);
            // Images are built before the icon, because the TrayIcon constructor needs frame 0 of
            // the current status.
            for(TrayImages.Status status:TrayImages.Status.values())
                statusImages.put(status,TrayImages.frames(tray.getTrayIconSize(),isMacOS(),status));
            boolean windows=System.getProperty("os.name","").toLowerCase(Locale.ROOT).startsWith("windows");
            // On Windows the popup is shown by WindowsTrayMenu instead of the tray icon itself
            TrayIcon candidate = new TrayIcon(statusImages.get(trayStatus)[0], "uRemoteManage", windows ? null : menu);
            if(windows){windowsTrayMenu=new WindowsTrayMenu(menu);candidate.addMouseListener(windowsTrayMenu);}
            candidate.setImageAutoSize(true);
            // The icon's own action opens the browser only while the web server is up.
            candidate.addActionListener(e -> { if(openWeb.isEnabled()) openBrowser(); });
            // icon is assigned only after tray.add succeeds. Until then every callback that checks
            // icon == null stays idle. The polls start only once the icon is in place.
            try { tray.add(candidate); if(isMacOS()) TrayEventQueue.install(candidate); icon=candidate; refreshUpdate(); if(updates!=null)updatePoll.start();if(license!=null)licensePoll.start(); updateToolTip(); }
            catch (AWTException e) { throw new IllegalStateException("Could not add uRemoteManage to the system tray", e); }
        });
        if(devices!=null)devices.start();
        // The first MIDI poll runs at once; each later poll starts 500 ms after the previous one
        // finishes.
        if(midi!=null)midiWorker.scheduleWithFixedDelay(this::refreshMidiControl,0,500,TimeUnit.MILLISECONDS);
        notificationErrors.attach();
        notifications.start();
        // After the desktop resumes, the device list is refreshed when devices exist.
        resumeMonitor=DesktopResumeMonitor.install(()->{if(devices!=null)devices.refreshAfterResume();});
        LOG.info("uRemoteManage tray ready");
    }

    /**
     * Keeps a "New version available" entry at the top of the menu. It is inserted at index 0 with
     * a separator at index 1, and removal undoes both.
     */
    private void refreshUpdate() {
        if(closed||appMenu==null||updates==null)return;
        AppVersionCheck.Snapshot snapshot=updates.snapshot();
        boolean available=AppVersionCheck.updateAvailable(snapshot);
        if(available&&updateItem==null){
            updateItem=new MenuItem("New version available");
            updateItem.addActionListener(e->updateWindow.show(updates.snapshot()));
            appMenu.insert(updateItem,0);appMenu.insertSeparator(1);
        }else if(!available&&updateItem!=null){
            // index 1 is the separator inserted after the update item
            appMenu.remove(1);appMenu.remove(updateItem);updateItem=null;
        }
        // The window refresh happens only when the snapshot differs by equals, so the one-second
        // poll does not redraw an unchanged window.
        if(!Objects.equals(shownUpdate,snapshot)){shownUpdate=snapshot;updateWindow.refresh(snapshot);}
    }

    /**
     * Reads the state on the calling thread and applies it on the event thread. The box can be
     * toggled when the service allows it, no change is in flight, and either MIDI is on (so it can
     * always be switched off) or the license permits control. Example: off with control denied
     * gives a disabled box. Setters run only when a value differs.
     */
    private void refreshMidiControl() { if(midi==null)return; MidiControlService.ControlState s=midi.controlState(); EventQueue.invokeLater(()->{ if(closed||enableMidi==null)return; if(enableMidi.getState()!=s.enabled())enableMidi.setState(s.enabled()); boolean canToggle=s.canToggle()&&!midiChanging.get()&&(s.enabled()||license==null||license.controlAllowed()); if(enableMidi.isEnabled()!=canToggle)enableMidi.setEnabled(canToggle); }); }
    /**
     * compareAndSet keeps one change in flight. Failures are logged and shown as notifications.
     * The finally block clears the flag and polls again, so a failed enable snaps the box back to
     * unchecked.
     */
    private void changeMidiEnabled(boolean enabled) { if(midi==null||!midiChanging.compareAndSet(false,true))return; enableMidi.setEnabled(false); midiWorker.execute(()->{ try{midi.setEnabled(enabled);}catch(Exception ex){LOG.warn("Could not change MIDI control from tray",ex);notifications.error("Could not change MIDI control: "+ex.getMessage());}finally{midiChanging.set(false);refreshMidiControl();}}); }

    /**
     * Rebuilds the whole submenu from each view instead of patching items.
     */
    private void renderDevices(TrayDevices.View view){EventQueue.invokeLater(()->{if(closed||devicesMenu==null)return;
        updateConnectionStatus(view);
        devicesMenu.setLabel("Devices ("+view.entries().size()+")"+(view.busy()?" — Connecting…":""));devicesMenu.removeAll();
        if(view.entries().isEmpty()){MenuItem empty=new MenuItem("No devices found");empty.setEnabled(false);devicesMenu.add(empty);}
        // A device that is already connected, or any device when the view forbids selection, is
        // shown disabled.
        for(TrayDevices.Entry device:view.entries()){MenuItem item=new MenuItem(device.label());item.setEnabled(view.canSelect()&&!device.connected());item.addActionListener(e->devices.connect(device.id()));devicesMenu.add(item);}
        // The same entry reads "Disconnect" when connected and idle, and "Cancel connection"
        // otherwise.
        if(view.hasIntent()){devicesMenu.addSeparator();MenuItem disconnect=new MenuItem(view.connected()&&!view.busy()?"Disconnect":"Cancel connection");disconnect.setEnabled(view.canDisconnect());disconnect.addActionListener(e->devices.disconnect());devicesMenu.add(disconnect);}
        // A notification is raised for every view that carries an error. The menu copy is
        // flattened to one line and cut to 100 characters plus an ellipsis.
        if(view.error()!=null){notifications.error("Connection failed: "+view.error());devicesMenu.addSeparator();String message=view.error().replace('\n',' ').replace('\r',' ');MenuItem failure=new MenuItem("Connection failed: "+(message.length()>100?message.substring(0,100)+"…":message));failure.setEnabled(false);devicesMenu.add(failure);} });}

    /**
     * The tooltip names the first connected entry. A status change stops the pulse, resets it to
     * frame 0 and shows the still image, and only CONNECTING restarts the pulse.
     */
    private void updateConnectionStatus(TrayDevices.View view){TrayImages.Status next=TrayImages.Status.of(view.connected(),view.busy());connectionDescription=next==TrayImages.Status.CONNECTING?"Connecting / reconnecting to uTrack…":next==TrayImages.Status.CONNECTED?view.entries().stream().filter(TrayDevices.Entry::connected).map(entry->"Connected: "+entry.name()).findFirst().orElse("uTrack connected"):"No uTrack connected";if(next!=trayStatus){connectionPulse.stop();trayStatus=next;pulseFrame=0;icon.setImage(statusImages.get(trayStatus)[0]);if(trayStatus==TrayImages.Status.CONNECTING)connectionPulse.start();}updateToolTip();}

    /**
     * Stops itself once the status leaves CONNECTING or the tray closes. Frames wrap by modulo;
     * with 4 frames the sequence is 0, 1, 2, 3, 0.
     */
    private void advanceConnectionPulse(){if(closed||icon==null||trayStatus!=TrayImages.Status.CONNECTING){connectionPulse.stop();return;}Image[] frames=statusImages.get(trayStatus);pulseFrame=(pulseFrame+1)%frames.length;icon.setImage(frames[pulseFrame]);}
    // the offset skips the update item and its separator when they are shown
    private void refreshLicense(){if(closed||license==null)return;if(licenseMenu!=null)licenseMenu.refresh(license.controlAllowed(),license.trayLabel(),updateItem==null?0:2);updateToolTip();}
    /**
     * The tooltip has up to three lines: connection, web server address or failure reason, and the
     * license label when there is one.
     */
    private void updateToolTip(){if(icon!=null)icon.setToolTip("uRemoteManage — "+connectionDescription+"\n"+webDescription+(license==null?"":"\n"+license.trayLabel()));}

    /**
     * Safe to call from any thread; the widget changes run on the event thread, and the tooltip
     * then shows the web address.
     */
    void webServerStarted() { EventQueue.invokeLater(() -> { if (closed||icon == null) return;
        openWeb.setLabel("uTrack Control"); openWeb.setEnabled(true); openMidi.setEnabled(true); openLogging.setEnabled(true);
        openPhone.setEnabled(true); if(openLicense!=null)openLicense.setEnabled(true); webDescription = webUri.toString(); updateToolTip(); }); }

    /**
     * Reverses webServerStarted, hides the phone access window, and puts the given reason in the
     * tooltip.
     */
    void webServerUnavailable(String reason) { EventQueue.invokeLater(() -> { if (closed||icon == null) return;
        openWeb.setLabel("uTrack Control"); openWeb.setEnabled(false); openMidi.setEnabled(false); openLogging.setEnabled(false);
        openPhone.setEnabled(false); if(openLicense!=null)openLicense.setEnabled(false); phoneAccess.hideWindow(); webDescription = reason; updateToolTip(); }); }

    /**
     * When the license denies control, the default target is the license page instead of the main
     * page.
     */
    private void openBrowser() {
        openBrowser(license!=null&&!license.controlAllowed()?webUri.resolve("/license"):webUri);
    }

    /**
     * Ignores the request during quit or while another open is pending. Browsing runs on its own
     * daemon thread so that a slow Desktop call cannot freeze the menu. On failure, the
     * notification gives the URI for manual use.
     */
    private void openBrowser(URI targetUri) {
        if (quitting.get() || !browserOpening.compareAndSet(false, true)) return;
        Thread opener = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    throw new UnsupportedOperationException("Default browser is not available");
                Desktop.getDesktop().browse(targetUri); LOG.info("Web UI opened from tray: {}", targetUri);
            } catch (Exception e) { LOG.warn("Could not open the browser for {}", targetUri, e);
                notifications.error("Could not open your browser. Open " + targetUri + " manually.");
            } finally { browserOpening.set(false); }
        }, "uremote-open-browser");
        opener.setDaemon(true); opener.start();
    }

    /**
     * The quit action runs once, on a new thread off the event thread.
     */
    private void requestQuit() {
        if (quitting.compareAndSet(false, true))
            new Thread(quit, "uremote-quit").start();
    }

    /**
     * Runs inline when already on the event thread, because EventQueue.invokeAndWait throws an
     * Error there.
     */
    private static void onEventThread(Runnable action)
            throws InterruptedException, InvocationTargetException {
        if (EventQueue.isDispatchThread()) action.run();
        else EventQueue.invokeAndWait(action);
    }

    /**
     * Background sources stop first so they no longer post work. Inside the event-thread task,
     * closed is set first, so tasks already queued by invokeLater return early. An interrupt is
     * logged, and the thread's interrupt flag is set again.
     */
    @Override public void close() {
        if(resumeMonitor!=null)resumeMonitor.close();
        notificationErrors.close();notifications.close();
        midiWorker.shutdownNow();if(devices!=null)devices.close();
        try {
            onEventThread(() -> { closed=true; updatePoll.stop(); licensePoll.stop(); updateWindow.close(); connectionPulse.stop();
                phoneAccess.close(); about.close(); notificationWindow.close(); if(windowsTrayMenu!=null)windowsTrayMenu.close(); if (icon != null) { SystemTray.getSystemTray().remove(icon); icon = null; } });
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); LOG.warn("Interrupted while removing tray icon", e);
        } catch (InvocationTargetException e) { LOG.warn("Could not remove tray icon", e.getCause()); }
    }
}
