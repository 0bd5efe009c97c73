/*
 * Mirrors an AWT `Menu` as a Swing `JPopupMenu`, rebuilt on each right-button release delivered to
 * this mouse listener. The menu is shown from an undecorated, always-on-top frame sized to the
 * menu and placed at the pointer, kept inside the screen area that excludes its insets. Each Swing
 * item forwards clicks to the matching AWT item's listeners with a synthesized event. The `window`
 * and `popup` fields hold the one open menu. `close` clears them and disposes the frame, and
 * `dismiss` closes only if the given frame is still current, so callbacks from a replaced menu
 * cannot close a newer one.
 */
package com.js.uremotemanage;

import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** A Swing mirror of an AWT tray menu, shown at the pointer. */
final class WindowsTrayMenu extends MouseAdapter implements AutoCloseable {
    private final Menu source;
    private JFrame window;
    private JPopupMenu popup;

    WindowsTrayMenu(Menu source) {
        this.source = source;
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        // Accepts either the platform popup trigger or a plain button-3 release.
        if (event.isPopupTrigger() || event.getButton() == MouseEvent.BUTTON3) show();
    }

    private void show() {
        PointerInfo pointer = MouseInfo.getPointerInfo();
        // `getPointerInfo` can return null, for example with no mouse, and then no menu is shown.
        if (pointer == null) return;
        // Closes any menu still open so at most one exists.
        close();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        // Uses the desktop menu font when the property holds a `Font`, and otherwise the fixed
        // fallback.
        Object systemFont = toolkit.getDesktopProperty("win.menu.font");
        Font font = systemFont instanceof Font menuFont ? menuFont
                : new Font("Segoe UI", Font.PLAIN, 13);
        JPopupMenu menu = new JPopupMenu();
        populate(menu, source, font);
        GraphicsConfiguration screen = pointer.getDevice().getDefaultConfiguration();
        JFrame owner = new JFrame(screen);
        owner.setUndecorated(true);
        owner.setType(Window.Type.POPUP);
        owner.setAlwaysOnTop(true);
        Dimension size = menu.getPreferredSize();
        owner.setSize(size);
        // The work area is the pointer's screen bounds minus its insets, which removes the taskbar
        // area.
        Rectangle workArea = screen.getBounds();
        Insets insets = toolkit.getScreenInsets(screen);
        workArea.x += insets.left;
        workArea.y += insets.top;
        workArea.width -= insets.left + insets.right;
        workArea.height -= insets.top + insets.bottom;
        Point at = pointer.getLocation();
        // Puts the menu's bottom-left corner at the pointer, clamped into the work area. With a
        // 200×300 menu, a 1920×1040 work area at the origin and the pointer at (1900, 1060), x =
        // max(0, min(1900, 1720)) = 1720 and y = max(0, min(760, 740)) = 740.
        owner.setLocation(
                Math.max(workArea.x, Math.min(at.x, workArea.x + workArea.width - size.width)),
                Math.max(workArea.y, Math.min(at.y - size.height, workArea.y + workArea.height - size.height)));
        menu.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(PopupMenuEvent event) {}
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                // Dismissal is posted to a later event-queue turn instead of disposing the frame
                // during the popup's own hide processing.
                EventQueue.invokeLater(() -> dismiss(owner));
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
                EventQueue.invokeLater(() -> dismiss(owner));
            }
        });
        owner.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent event) {
                // Walks the owner chain of the window receiving focus; focus moving to the frame
                // itself or to a window it owns keeps the menu open.
                for (Window other = event.getOppositeWindow(); other != null; other = other.getOwner()) {
                    if (other == owner) return;
                }
                dismiss(owner);
            }
        });
        window = owner;
        popup = menu;
        owner.setVisible(true);
        // Shown at (0, 0) of the frame, which was sized and placed to cover exactly the menu's
        // area.
        menu.show(owner.getRootPane(), 0, 0);
    }

    /**
     * Recurses into submenus; an item whose label is "-" becomes a separator. Enabled and checked
     * states are copied at build time, which holds because `show` rebuilds the menu each time.
     */
    static void populate(JPopupMenu popup, Menu source, Font font) {
        for (int i = 0; i < source.getItemCount(); i++) {
            MenuItem original = source.getItem(i);
            if ("-".equals(original.getLabel())) {
                popup.addSeparator();
                continue;
            }
            JMenuItem item;
            if (original instanceof Menu submenu) {
                JMenu nested = new JMenu(original.getLabel());
                populate(nested.getPopupMenu(), submenu, font);
                item = nested;
            } else if (original instanceof CheckboxMenuItem checkbox) {
                JCheckBoxMenuItem toggle = new JCheckBoxMenuItem(original.getLabel(), checkbox.getState());
                toggle.addActionListener(event -> {
                    // AWT's `setState` does not notify item listeners, so after copying the
                    // toggle's selection this builds an `ItemEvent` and delivers it to each
                    // listener directly. Disabled originals are ignored.
                    if (!checkbox.isEnabled()) return;
                    checkbox.setState(toggle.isSelected());
                    ItemEvent change = new ItemEvent(checkbox, ItemEvent.ITEM_STATE_CHANGED,
                            checkbox.getLabel(),
                            checkbox.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
                    for (var listener : checkbox.getItemListeners()) {
                        listener.itemStateChanged(change);
                    }
                });
                item = toggle;
            } else {
                item = new JMenuItem(original.getLabel());
                item.addActionListener(event -> {
                    if (!original.isEnabled()) return;
                    // The event names the AWT item as its source and carries its action command,
                    // along with the Swing click's timestamp and modifiers.
                    ActionEvent action = new ActionEvent(original, ActionEvent.ACTION_PERFORMED,
                            original.getActionCommand(), event.getWhen(), event.getModifiers());
                    for (var listener : original.getActionListeners()) {
                        listener.actionPerformed(action);
                    }
                });
            }
            item.setEnabled(original.isEnabled());
            item.setFont(font);
            // Adds 5-pixel vertical and 8-pixel horizontal padding inside the item's existing
            // border.
            item.setBorder(BorderFactory.createCompoundBorder(item.getBorder(),
                    BorderFactory.createEmptyBorder(5, 8, 5, 8)));
            popup.add(item);
        }
    }

    private void dismiss(JFrame owner) {
        if (window == owner) close();
    }

    @Override
    public void close() {
        // Clears the fields before hiding the menu, so the dismissal callbacks that hiding
        // triggers find `window != owner` and do nothing.
        JFrame owner = window;
        JPopupMenu menu = popup;
        window = null;
        popup = null;
        if (menu != null) menu.setVisible(false);
        if (owner != null) owner.dispose();
    }
}
