package com.js.uremotemanage;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.Objects;

/** Drops mouse-dragged events from the tray icon that carry no component. */
class TrayEventQueue extends EventQueue {
    /**
     * A weak reference, so this queue alone does not keep the icon reachable.
     */
    private final WeakReference<Object> target;

    TrayEventQueue(Object target) { this.target = new WeakReference<>(Objects.requireNonNull(target)); }

    static void install(TrayIcon icon) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new TrayEventQueue(icon));
    }

    @Override protected void dispatchEvent(AWTEvent event) {
        // Only drag events whose source is the icon and whose component is null are dropped. Every
        // other event is dispatched normally.
        if (!(event instanceof MouseEvent m && m.getID() == MouseEvent.MOUSE_DRAGGED
                && m.getSource() == target.get() && m.getComponent() == null))
            dispatchNormally(event);
    }

    /** Passes the event on to the standard queue dispatch. */
    void dispatchNormally(AWTEvent event) { super.dispatchEvent(event); }
}
