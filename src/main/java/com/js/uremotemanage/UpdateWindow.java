/*
 * Shows an ownerless, non-modal utility dialog that tells the user a newer version exists and
 * offers to open its download page. `show` builds the dialog on first use, fills it from a
 * snapshot through `render`, raises it, and on a later event-queue turn asks the desktop to bring
 * the application to the front. `refresh` only updates a dialog that is already visible, and hides
 * it once the snapshot no longer reports an update. The download button passes the stored URI to
 * the system browser on a `SwingWorker`; if that fails, the address is shown as text instead.
 * `close` sets a flag that no code clears, so later `show`, `refresh` and worker callbacks do
 * nothing.
 */
package com.js.uremotemanage;

import com.js.base.version.VersionChecker;
import com.js.uremoteweb.AppVersionCheck;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/** Non-modal window announcing an available update. */
final class UpdateWindow implements AutoCloseable {
    private JDialog dialog;
    /**
     * The labels, text areas and button are built once with the object and kept across dialog
     * rebuilds, so `render` can set their text before or after `create` places them.
     */
    private final JLabel current = label("", 14, new Color(0xBAC8D9));
    private final JLabel latest = label("", 16, new Color(0xFF9B54));
    private final JLabel preview = label("Development preview · This is a simulated update.", 12,
            new Color(0xFFB783));
    private final JTextArea message = text(14);
    private final JTextArea manualUrl = text(12);
    private final JLabel status = label(" ", 12, new Color(0xBAC8D9));
    private final JButton download = new JButton("Open download page");
    /**
     * Set by `render` and read by `browse`; null hides the download button.
     */
    private URI downloadUrl;
    /**
     * Once true it stays true, and every entry point and the worker's `done` callback return
     * early.
     */
    private boolean closed;

    /**
     * Does nothing after `close`, or when the snapshot reports no update; otherwise it creates the
     * dialog if needed, renders, shows and focuses it.
     */
    void show(AppVersionCheck.Snapshot snapshot) {
        if (closed || !AppVersionCheck.updateAvailable(snapshot)) return;
        if (dialog == null) create();
        render(snapshot);
        dialog.setVisible(true);
        dialog.toFront();
        dialog.requestFocus();
        // By this later turn the user may already have hidden the dialog, or `close` may have run,
        // hence the recheck before asking for foreground.
        EventQueue.invokeLater(() -> {
            if (closed || !dialog.isShowing()) return;
            try {
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
                    Desktop.getDesktop().requestForeground(true);
                }
            } catch (RuntimeException foregroundUnavailable) {
                // Window focus remains the portable fallback.
            }
            dialog.toFront();
        });
    }

    /**
     * Never opens a hidden dialog: it only updates or hides one that is on screen.
     */
    void refresh(AppVersionCheck.Snapshot snapshot) {
        if (closed || dialog == null || !dialog.isVisible()) return;
        if (!AppVersionCheck.updateAvailable(snapshot)) {
            dialog.setVisible(false);
            return;
        }
        render(snapshot);
    }

    private void render(AppVersionCheck.Snapshot snapshot) {
        VersionChecker.Result result = snapshot.result();
        current.setText("Current version   " + snapshot.currentVersion());
        latest.setText("Available version   " + result.latestVersion());
        message.setText(result.message().isBlank()
                ? "A newer version of uRemote is ready to download."
                : result.message());
        // Moves the caret to the start so the scroll pane shows the beginning of a long message.
        message.setCaretPosition(0);
        preview.setVisible(snapshot.previewScenario() != null);
        downloadUrl = result.downloadUrl();
        download.setVisible(downloadUrl != null);
        // Clears the fallback URL and status left by an earlier failed `browse`; the status uses a
        // space because a `JLabel` with empty text has no height and the layout would jump.
        manualUrl.setText("");
        manualUrl.setVisible(false);
        status.setText(" ");
    }

    private void create() {
        // With a null owner the dialog has no parent window; `HIDE_ON_CLOSE` makes the title-bar
        // close only hide it, so the next `show` reuses it.
        dialog = new JDialog((Window) null, "New version available");
        AppIcons.apply(dialog);
        dialog.setModal(false);
        dialog.setType(Window.Type.UTILITY);
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        JPanel body = new JPanel();
        body.setBackground(new Color(0x131C27));
        body.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.add(label("New version available", 23, new Color(0xEB6A0A)));
        body.add(Box.createVerticalStrut(20));
        body.add(current);
        body.add(Box.createVerticalStrut(12));
        body.add(latest);
        body.add(Box.createVerticalStrut(18));
        JScrollPane scroll = new JScrollPane(message);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroll.setPreferredSize(new Dimension(420, 90));
        body.add(scroll);
        body.add(Box.createVerticalStrut(12));
        body.add(preview);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        actions.setOpaque(false);
        download.addActionListener(event -> browse());
        actions.add(download);
        actions.add(Box.createHorizontalStrut(10));
        JButton close = new JButton("Close");
        close.addActionListener(event -> dialog.setVisible(false));
        actions.add(close);
        body.add(Box.createVerticalStrut(20));
        body.add(actions);
        body.add(Box.createVerticalStrut(8));
        body.add(status);
        body.add(manualUrl);
        // `BoxLayout` stretches children up to their maximum size, so this caps the fallback URL
        // area at 70 pixels high.
        manualUrl.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));
        dialog.setContentPane(body);
        // Enter activates Close, and Escape is bound below to hide the dialog the same way.
        dialog.getRootPane().setDefaultButton(close);
        dialog.getRootPane().registerKeyboardAction(event -> dialog.setVisible(false),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setSize(490, 390);
        dialog.setMinimumSize(new Dimension(390, 360));
        dialog.setLocationRelativeTo(null);
    }

    /**
     * Copies `downloadUrl` into a local so a `render` during the background call cannot change
     * which address is opened or reported; the button stays disabled until `done`.
     */
    private void browse() {
        URI target = downloadUrl;
        if (target == null) return;
        download.setEnabled(false);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the event thread; when browsing is unsupported it throws so that `done`
                // takes the fallback path.
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(target);
                    return null;
                }
                throw new UnsupportedOperationException();
            }

            @Override
            protected void done() {
                // After `close` the widgets belong to a disposed dialog, so they are left
                // untouched.
                if (closed) return;
                download.setEnabled(true);
                try {
                    get();
                    status.setText("Download page opened in your browser.");
                } catch (Exception failure) {
                    status.setText("Open this address in your browser:");
                    manualUrl.setText(target.toString());
                    manualUrl.setVisible(true);
                }
            }
        }.execute();
    }

    private static JLabel label(String text, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        // Sizes of 16 and above are bold: the 23-point heading and the 16-point latest version are
        // bold, while the 14- and 12-point texts are plain.
        label.setFont(new Font(Font.SANS_SERIF, size >= 16 ? Font.BOLD : Font.PLAIN, size));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    private static JTextArea text(int size) {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(new Color(0xE4EAF2));
        area.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        return area;
    }

    @Override
    public void close() {
        // Sets the flag before disposing so pending callbacks see it; the dialog reference is
        // dropped, and a later `show` still returns early.
        closed = true;
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }
}
