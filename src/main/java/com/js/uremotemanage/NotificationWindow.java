/*
 * Swing dialog for editing NotificationSettings through a NotificationService. show builds the
 * dialog once and reloads its boxes from the service on every call. Save collects the boxes into
 * new settings and hands them to service.save. Send test asks the service for a test notification
 * and reports the result in the status line. Closing the window only hides it, so the same dialog
 * is reused; close() disposes it for good and makes show() do nothing.
 */
package com.js.uremotemanage;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/** Notification settings dialog: the main switch, one box per type, Save and Send test. */
final class NotificationWindow implements AutoCloseable {
    private static final Color TEXT = new Color(0xe4eaf2), MUTED = new Color(0xbac8d9);
    private final NotificationService service;
    /**
     * One box per Type. EnumMap iterates in declaration order, so show and save walk the boxes in
     * the order they were laid out.
     */
    private final Map<NotificationSettings.Type, JCheckBox> boxes = new EnumMap<>(NotificationSettings.Type.class);
    /**
     * enabled, status and dialog are built by create() and stay null until the first show.
     */
    private JCheckBox enabled;
    private JTextArea status;
    private JDialog dialog;
    /**
     * Set by close(); show tests it, so a disposed dialog is never rebuilt.
     */
    private boolean closed;

    NotificationWindow(NotificationService service) {
        this.service = service;
    }

    /**
     * Does nothing after close(). The dialog is built on first use and reused; each call reloads
     * the boxes from the service's current settings and clears the status line.
     */
    void show() {
        if (closed) return;
        if (dialog == null) create();
        // Reloading each time throws away edits that were not saved before the dialog was last
        // hidden.
        NotificationSettings settings = service.settings();
        enabled.setSelected(settings.enabled());
        boxes.forEach((type, box) -> box.setSelected(settings.types().contains(type)));
        // Clears the Saved, error or test text left from the previous visit.
        status.setText(" ");
        dialog.setVisible(true);
        // toFront and requestFocus bring forward a dialog that is already visible when show is
        // called again.
        dialog.toFront();
        dialog.requestFocus();
    }

    private void create() {
        // Non-modal standalone dialog like the About window; HIDE_ON_CLOSE keeps it for reuse.
        dialog = new JDialog((Window) null, "Notifications");
        AppIcons.apply(dialog);
        dialog.setModal(false);
        dialog.setType(Window.Type.UTILITY);
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        JPanel body = new JPanel();
        body.setBackground(new Color(0x131c27));
        body.setBorder(BorderFactory.createEmptyBorder(24, 26, 24, 26));
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        JLabel heading = new JLabel("Notifications");
        heading.setForeground(new Color(0xeb6a0a));
        heading.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        heading.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(heading);
        body.add(Box.createVerticalStrut(14));
        enabled = box(body, "Show system notifications", 15);
        body.add(Box.createVerticalStrut(8));
        for (NotificationSettings.Type type : NotificationSettings.Type.values()) {
            // The label comes from the constant name: CONNECTION becomes Connection and ERROR
            // becomes Error.
            String name = type.name().toLowerCase(Locale.ROOT);
            boxes.put(type, box(body, Character.toUpperCase(name.charAt(0)) + name.substring(1), 14));
        }
        body.add(Box.createVerticalStrut(18));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        actions.setOpaque(false);
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton save = new JButton("Save"), test = new JButton("Send test"), close = new JButton("Close");
        save.addActionListener(ignored -> save());
        // The result arrives on the delivery thread and is shown on the event thread.
        test.addActionListener(ignored -> {
            // Set at once on the event thread; the service's callback replaces it later.
            status.setText("Sending test…");
            service.test(result -> EventQueue.invokeLater(() -> status.setText(result)));
        });
        // Close and Escape only hide the dialog, and unsaved changes are dropped at the next show.
        close.addActionListener(ignored -> dialog.setVisible(false));
        actions.add(save);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(test);
        actions.add(Box.createHorizontalStrut(10));
        actions.add(close);
        body.add(actions);
        body.add(Box.createVerticalStrut(10));
        // Two wrapped rows hold the longest message the service gives.
        status = new JTextArea(" ", 2, 30);
        status.setEditable(false); status.setFocusable(false); status.setOpaque(false);
        status.setLineWrap(true); status.setWrapStyleWord(true);
        status.setForeground(MUTED);
        status.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(status);
        dialog.setContentPane(body);
        // Enter triggers Save anywhere in the dialog.
        dialog.getRootPane().setDefaultButton(save);
        dialog.getRootPane().registerKeyboardAction(ignored -> dialog.setVisible(false),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.pack();
        // The packed size becomes the minimum, so shrinking the window cannot clip the boxes or
        // buttons.
        dialog.setMinimumSize(dialog.getSize());
        // A null reference centres the dialog on the screen.
        dialog.setLocationRelativeTo(null);
    }

    private static JCheckBox box(JPanel body, String text, int size) {
        JCheckBox box = new JCheckBox(text);
        box.setOpaque(false);
        box.setForeground(TEXT);
        box.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
        box.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(box);
        return box;
    }

    /** A failed save leaves the previous settings in force and shows why in the status line. */
    private void save() {
        // The set starts empty, so unchecked types are simply absent from the new settings.
        Set<NotificationSettings.Type> types = EnumSet.noneOf(NotificationSettings.Type.class);
        boxes.forEach((type, box) -> { if (box.isSelected()) types.add(type); });
        try {
            // Any exception from the constructor or from service.save, whatever its type, ends up
            // in the status line.
            service.save(new NotificationSettings(enabled.isSelected(), types));
            status.setText("Saved.");
        } catch (Exception ex) {
            status.setText("Could not save: " + ex.getMessage());
        }
    }

    /** Idempotent. Once closed, show() stays a no-op and the dialog is released. */
    @Override public void close() {
        // The flag is set even before a dialog exists, so a close before the first show also
        // blocks every later show.
        closed = true;
        if (dialog != null) {
            dialog.dispose();
            // Dropping the reference makes a repeated close skip dispose.
            dialog = null;
        }
    }
}
