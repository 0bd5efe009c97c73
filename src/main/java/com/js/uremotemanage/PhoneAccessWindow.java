/*
 * Shows a non-modal utility window that offers the web server's network addresses to a phone or
 * tablet, drawing the selected one as a QR code and as a text URL. show() builds the dialog on
 * first use, brings it forward and calls reload(). reload() clears the view and runs
 * PhoneAccessAddress.scan on a SwingWorker background thread, and done() fills the network list
 * back on the event thread. A revision counter shared by reload, hideWindow and done drops results
 * from superseded or hidden lookups, and the updating flag mutes the list's listener while items
 * change in code.
 */
package com.js.uremotemanage;

import com.js.uremoteweb.WebServerConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one dialog at a time; hiding disposes it and the next show builds a fresh set of
 * components.
 */
final class PhoneAccessWindow implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PhoneAccessWindow.class);
    private static final Color BACKGROUND = new Color(0x111A25);
    private static final Color TEXT = new Color(0xE4EAF2);
    private static final Color MUTED = new Color(0xBAC8D9);
    private final WebServerConfig config;
    private JDialog dialog;
    private JComboBox<PhoneAccessAddress.Address> networks;
    private JPanel networkRow;
    private JLabel qr;
    private JTextField url;
    private JTextArea status;
    private JButton copy;
    private JButton refresh;
    private SwingWorker<List<PhoneAccessAddress.Address>, Void> worker;
    /**
     * True only while the code itself adds or removes list items, so the list's ActionListener
     * skips renderSelection during those changes.
     */
    private boolean updating;
    /**
     * Set only by close and never reset, so once closed, show does nothing and pending callbacks
     * return early.
     */
    private boolean closed;
    /**
     * Each reload and hideWindow increments this, and a worker applies its result only if the
     * value it captured still matches. Example: reload sets 1, Refresh sets 2, then the first
     * worker's done sees 1 != 2 and returns.
     */
    private int revision;

    PhoneAccessWindow(WebServerConfig config) {
        this.config = config;
    }

    void show() {
        if (closed) return;
        if (dialog == null) createWindow();
        if (dialog.isAlwaysOnTopSupported()) {
            try {
                dialog.setAlwaysOnTop(true);
            } catch (SecurityException ex) {
                LOG.debug("Always-on-top QR window is not permitted", ex);
            }
        }
        dialog.setVisible(true);
        dialog.toFront();
        dialog.requestFocus();
        // Captures this dialog so the deferred step acts only if the same window is still showing
        // when it runs, not one hidden or rebuilt in between.
        JDialog opened = dialog;
        // Deferred to a later event so the platform foreground request comes after the window is
        // visible; RuntimeExceptions are caught because the Desktop API may be unsupported.
        EventQueue.invokeLater(() -> {
            if (closed || dialog != opened || !opened.isShowing()) return;
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) desktop.requestForeground(true);
                }
            } catch (RuntimeException ex) {
                LOG.debug("Platform foreground request unavailable", ex);
            }
            opened.toFront();
            opened.requestFocus();
        });
        // Every show starts a new network scan, even if the window was already open.
        reload();
    }

    private void createWindow() {
        // A null owner makes the dialog stand alone rather than tied to a parent window.
        dialog = new JDialog((Window) null, "Open uTrack Control on phone / tablet");
        AppIcons.apply(dialog);
        dialog.setModal(false);
        dialog.setType(Window.Type.UTILITY);
        // The title-bar close is routed to hideWindow, which also cancels the scan and disposes
        // the dialog instead of merely hiding it.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) { hideWindow(); }
        });
        dialog.setContentPane(createContent());
        dialog.getRootPane().registerKeyboardAction(event -> hideWindow(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setMinimumSize(new Dimension(490, 650));
        dialog.setSize(520, 680);
        dialog.setLocationRelativeTo(null);
    }

    private JPanel createContent() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BACKGROUND);
        content.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        JLabel title = new JLabel("Open uTrack Control");
        title.setForeground(TEXT);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 23f));
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(title);
        content.add(Box.createVerticalStrut(10));

        JTextArea instructions = text("Scan with your phone or tablet's camera.\nConnect it to the same network as this computer.");
        instructions.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(instructions);
        content.add(Box.createVerticalStrut(16));

        qr = new JLabel("Checking network…", SwingConstants.CENTER);
        qr.setOpaque(true);
        qr.setBackground(Color.WHITE);
        qr.setForeground(Color.DARK_GRAY);
        // Setting preferred, minimum and maximum size to the same square keeps BoxLayout from
        // stretching or shrinking the QR area.
        Dimension square = new Dimension(QrCodeImage.SIZE, QrCodeImage.SIZE);
        qr.setPreferredSize(square); qr.setMinimumSize(square); qr.setMaximumSize(square);
        qr.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(qr);
        content.add(Box.createVerticalStrut(14));

        url = new JTextField();
        url.setEditable(false); url.setHorizontalAlignment(JTextField.CENTER);
        url.setBackground(BACKGROUND); url.setForeground(TEXT); url.setCaretColor(TEXT);
        url.setBorder(BorderFactory.createEmptyBorder(6, 4, 6, 4));
        url.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        url.getAccessibleContext().setAccessibleName("uTrack Control network URL");
        content.add(url);

        networks = new JComboBox<>();
        networks.getAccessibleContext().setAccessibleName("Network for phone / tablet access");
        // Only user-driven selection changes re-render; changes made by reload and done are muted
        // by the updating flag.
        networks.addActionListener(event -> { if (!updating) renderSelection(); });
        networkRow = new JPanel(new BorderLayout(8, 0)); networkRow.setOpaque(false);
        JLabel networkLabel = new JLabel("Network"); networkLabel.setForeground(MUTED);
        networkRow.add(networkLabel, BorderLayout.WEST);
        networkRow.add(networks, BorderLayout.CENTER);
        networkRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        content.add(networkRow);
        content.add(Box.createVerticalStrut(10));

        status = text("");
        status.setRows(3);
        status.setAlignmentX(Component.CENTER_ALIGNMENT);
        status.getAccessibleContext().setAccessibleName("Network access status");
        content.add(status);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        buttons.setOpaque(false);
        copy = new JButton("Copy URL"); copy.setEnabled(false);
        copy.setBackground(new Color(0xEB6A0A)); copy.setForeground(Color.BLACK);
        copy.addActionListener(event -> copyUrl());
        buttons.add(copy);
        // Refresh runs the same path as show's reload; reload disables this button until the
        // worker's done re-enables it.
        refresh = new JButton("Refresh"); refresh.addActionListener(event -> reload());
        buttons.add(refresh);
        JButton close = new JButton("Close"); close.addActionListener(event -> hideWindow());
        buttons.add(close);
        content.add(buttons);
        return content;
    }

    private static JTextArea text(String value) {
        JTextArea area = new JTextArea(value);
        area.setEditable(false); area.setFocusable(false); area.setLineWrap(true);
        area.setWrapStyleWord(true); area.setOpaque(false); area.setForeground(MUTED);
        area.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        area.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        return area;
    }

    private void reload() {
        // The revision is raised before cancelling, so the old worker's done, which still runs
        // after cancellation, fails the revision check.
        final int request = ++revision;
        // cancel(true) may interrupt the background scan if it is still running.
        if (worker != null) worker.cancel(true);
        qr.setIcon(null); qr.setText("Checking network…"); url.setText(""); copy.setEnabled(false);
        status.setText("Finding active Wi-Fi / Ethernet networks…");
        // removeAllItems can fire action events, so updating wraps it to keep renderSelection from
        // running on an emptying list.
        refresh.setEnabled(false); updating = true; networks.removeAllItems(); updating = false;
        // The network selector stays hidden until done finds more than one address.
        networkRow.setVisible(false);
        worker = new SwingWorker<>() {
            @Override protected List<PhoneAccessAddress.Address> doInBackground() throws Exception {
                return PhoneAccessAddress.scan(config);
            }
            @Override protected void done() {
                // Ignore results from a closed window or a superseded lookup
                if (closed || dialog == null || request != revision) return;
                // Refresh is re-enabled before the result is read, so the user can retry after any
                // of the error paths below.
                refresh.setEnabled(true);
                try {
                    List<PhoneAccessAddress.Address> addresses = get();
                    updating = true;
                    for (PhoneAccessAddress.Address address : addresses) networks.addItem(address);
                    // The first address is selected while still muted; renderSelection is then
                    // called once explicitly below instead of from the listener.
                    networks.setSelectedIndex(0); updating = false;
                    // With a single address there is nothing to choose, so the selector row stays
                    // hidden.
                    networkRow.setVisible(addresses.size() > 1);
                    renderSelection();
                    dialog.revalidate();
                } catch (CancellationException ignored) {
                } catch (InterruptedException ex) {
                    // Restores the thread's interrupt status, which catching InterruptedException
                    // clears.
                    Thread.currentThread().interrupt();
                    showError("Network lookup interrupted. Click Refresh to try again.");
                } catch (ExecutionException ex) {
                    // The underlying cause is logged, and its message is shown when it has one;
                    // otherwise a generic retry message is used.
                    LOG.warn("Could not prepare phone / tablet access", ex.getCause());
                    showError(ex.getCause().getMessage() == null
                            ? "Could not read the network address. Click Refresh to try again."
                            : ex.getCause().getMessage());
                } finally {
                    updating = false;
                }
            }
        };
        worker.execute();
    }

    private void renderSelection() {
        // Nothing is selected when the list is empty, in which case the current view is left as it
        // is.
        PhoneAccessAddress.Address selected = (PhoneAccessAddress.Address) networks.getSelectedItem();
        if (selected == null) return;
        try {
            // Any exception from building the QR image or reading the URL falls through to the
            // error view below.
            qr.setIcon(new ImageIcon(QrCodeImage.create(selected.url())));
            qr.setText("");
            url.setText(selected.url().toASCIIString());
            copy.setEnabled(true);
            status.setText("No uTrack connection is needed to open the page.\n"
                    + "If scanning opens a page that cannot load, check that both devices use the same network and allow uRemoteManage through the firewall.");
            LOG.info("Phone / tablet access URL: {} ({})", selected.url(), selected.interfaceName());
        } catch (Exception ex) {
            LOG.warn("Could not generate QR code", ex);
            showError("Could not generate the QR code. Click Refresh to try again.");
        }
    }

    private void showError(String message) {
        // Resets to the same empty view as reload but with error text, and disables Copy so
        // copyUrl cannot copy an empty field.
        qr.setIcon(null); qr.setText("No network link available"); url.setText(""); copy.setEnabled(false);
        status.setText(message);
    }

    private void copyUrl() {
        // Also guards against calls made while no URL is shown, since Copy is enabled only after a
        // successful render.
        if (!copy.isEnabled()) return;
        try {
            // A null owner means no callback when another program later replaces the clipboard
            // contents.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url.getText()), null);
            status.setText("URL copied. Paste it in the browser on a device connected to the same network.");
        } catch (RuntimeException ex) {
            LOG.warn("Could not copy phone access URL", ex);
            status.setText("Could not copy the URL. Select the address above and copy it manually.");
        }
    }

    void hideWindow() {
        // Raising the revision makes an in-flight worker's done return even if cancel arrives
        // after the scan has finished.
        revision++;
        if (worker != null) { worker.cancel(true); worker = null; }
        // Disposing releases the native window, and nulling the field makes the next show rebuild
        // every component from scratch.
        if (dialog != null) { dialog.dispose(); dialog = null; }
    }

    @Override public void close() {
        // Set before hiding so that deferred foreground requests and worker callbacks already
        // queued see the closed state and do nothing.
        closed = true;
        hideWindow();
    }
}
