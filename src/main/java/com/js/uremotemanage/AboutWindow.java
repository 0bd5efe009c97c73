/*
 * Builds and shows one reusable, non-modal about dialog with product, version and license text,
 * link buttons and a status line. The dialog is built lazily on the first show call. After that it
 * is only hidden, so each later show reuses it and just refreshes the license text from the
 * supplier. The release notes button and the optional license button hide the dialog before
 * running the caller's callback. After close disposes the dialog, show does nothing, so an
 * instance cannot be reopened.
 */
package com.js.uremotemanage;

import com.js.uremoteweb.AppInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.net.URI;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

/** About dialog showing version, license summary and links. */
final class AboutWindow implements AutoCloseable {
    private final Runnable openReleaseNotes;
    /**
     * Read on every show, so the label follows license changes; a blank result hides the label
     * entirely.
     */
    private final Supplier<String> licenseSummary;
    /**
     * May be null; then the license button is left out of the dialog.
     */
    private final Runnable openLicense;
    private JLabel licenseLabel;
    private JDialog dialog;
    /**
     * Set by close and never cleared; both show and its deferred focus task check it before
     * touching the dialog.
     */
    private boolean closed;

    AboutWindow(Runnable openReleaseNotes, Supplier<String> licenseSummary, Runnable openLicense) {
        this.openReleaseNotes = Objects.requireNonNull(openReleaseNotes);
        this.licenseSummary = Objects.requireNonNull(licenseSummary);
        this.openLicense = openLicense;
    }

    void show() {
        if (closed) return;
        if (dialog == null) create();
        licenseLabel.setText(licenseSummary.get());
        licenseLabel.setVisible(!licenseSummary.get().isBlank());
        dialog.setVisible(true);
        dialog.toFront();
        dialog.requestFocus();
        // Deferred so the raise runs after pending window events. The closed and isShowing checks
        // skip it if the dialog was closed or hidden meanwhile, and closed is tested first because
        // close sets dialog to null.
        EventQueue.invokeLater(() -> {
            if (closed || !dialog.isShowing()) return;
            try {
                // A foreground request is attempted only where the platform reports support for
                // it.
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND))
                    Desktop.getDesktop().requestForeground(true);
            } catch (RuntimeException ignored) {
                // The visible dialog remains usable if the platform denies focus transfer.
            }
            dialog.toFront();
            dialog.requestFocus();
        });
    }

    private void create() {
        // A null owner keeps the dialog independent of any other window.
        dialog = new JDialog((Window) null, "About uRemoteManage");
        AppIcons.apply(dialog);
        dialog.setModal(false);
        dialog.setType(Window.Type.UTILITY);
        // HIDE_ON_CLOSE keeps the dialog for reuse by the next show instead of disposing it.
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JPanel body = new JPanel();
        body.setBackground(new Color(0x131c27));
        body.setBorder(BorderFactory.createEmptyBorder(24, 26, 24, 26));
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        JLabel product = new JLabel("uRemoteManage", AppIcons.logo(56), SwingConstants.LEFT);
        product.setIconTextGap(14);
        product.setForeground(new Color(0xeb6a0a));
        product.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 25));
        product.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(product);
        body.add(Box.createVerticalStrut(10));
        addText(body, "Control software for Cymatic Audio uTrack24 & uTrackX32",
                14, new Color(0xe4eaf2));
        body.add(Box.createVerticalStrut(16));
        addText(body, "Version " + AppInfo.version()
                + (AppInfo.channelLabel().isEmpty() ? "" : " · " + AppInfo.channelLabel())
                + " · " + AppInfo.platformLabel(), 14, new Color(0xbac8d9));
        // Initial text only; show overwrites it and sets its visibility on every call.
        licenseLabel = new JLabel(licenseSummary.get());
        licenseLabel.setForeground(new Color(0xbac8d9));
        licenseLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(licenseLabel);
        addText(body, "Developed by Example Studio", 15, new Color(0xe4eaf2));
        addText(body, "Live made easier", 13, new Color(0xbac8d9));
        body.add(Box.createVerticalStrut(18));

        JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        links.setOpaque(false);
        JButton website = new JButton("Website");
        // A single space keeps the status line's height while there is no message, so the layout
        // does not shift when browse writes to it.
        JLabel status = new JLabel(" ");
        status.setForeground(new Color(0xbac8d9));
        website.addActionListener(ignored -> browse("https://example-studio.example/", status));
        links.add(website);
        if (openLicense != null) {
            JButton licensing = new JButton("License…");
            // Hides the dialog before handing over to the license view.
            licensing.addActionListener(ignored -> {
                dialog.setVisible(false);
                openLicense.run();
            });
            links.add(Box.createHorizontalStrut(10));
            links.add(licensing);
        }
        links.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(links);
        body.add(Box.createVerticalStrut(18));
        addText(body, "© 2026 Example Studio. All rights reserved.", 12,
                new Color(0xbac8d9));
        JTextArea independence = new JTextArea(
                "uRemoteManage is an independent application and is not affiliated with Cymatic Audio.");
        independence.setEditable(false);
        independence.setLineWrap(true);
        independence.setWrapStyleWord(true);
        independence.setOpaque(false);
        independence.setForeground(new Color(0xbac8d9));
        independence.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        independence.setAlignmentX(Component.LEFT_ALIGNMENT);
        independence.setBorder(BorderFactory.createEmptyBorder(10, 0, 14, 0));
        body.add(independence);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton close = new JButton("Close");
        close.addActionListener(ignored -> dialog.setVisible(false));
        JButton notes = new JButton("Release notes");
        notes.addActionListener(ignored -> {
            dialog.setVisible(false);
            openReleaseNotes.run();
        });
        actions.add(notes);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(close);
        body.add(actions);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(Box.createVerticalStrut(8));
        body.add(status);
        dialog.setContentPane(body);
        // Enter activates Close as the default button, and Escape hides the dialog from anywhere
        // inside it. Both only hide, like the window close box.
        dialog.getRootPane().setDefaultButton(close);
        dialog.getRootPane().registerKeyboardAction(
                ignored -> dialog.setVisible(false),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setSize(540, 480);
        dialog.setMinimumSize(new Dimension(420, 420));
        dialog.setLocationRelativeTo(null);
    }

    /**
     * Adds a left-aligned label followed by a 6-pixel gap. Bold is chosen only at size 20 or more,
     * so every call here, at sizes 12 to 15, gets plain text.
     */
    private static void addText(JPanel body, String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font(Font.SANS_SERIF, size >= 20 ? Font.BOLD : Font.PLAIN, size));
        label.setForeground(color);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(label);
        body.add(Box.createVerticalStrut(6));
    }

    /**
     * Opens the link off the event thread. done runs on the event thread and reads the outcome
     * through get. On success it clears the status; on any failure, including missing browse
     * support, it shows a hint to open the address by hand.
     */
    private static void browse(String url, JLabel status) {
        new SwingWorker<Void, Void>() {
            @Override protected Void doInBackground() throws Exception {
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(url));
                    return null;
                }
                // Thrown so that done treats an unsupported platform the same as a failed open.
                throw new UnsupportedOperationException();
            }
            @Override protected void done() {
                try { get(); status.setText(" "); }
                catch (Exception ex) { status.setText("Open " + url + " in your browser."); }
            }
        }.execute();
    }

    /**
     * Repeat calls are harmless: a second call finds dialog null and only sets the flag again.
     */
    @Override public void close() {
        closed = true;
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }
}
