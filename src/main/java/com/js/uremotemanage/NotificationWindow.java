package com.js.uremotemanage;

/** SKELETON */
final class NotificationWindow implements AutoCloseable {
    NotificationWindow(NotificationService service) { }
    void show() { }
    @Override public void close() { }
}
