/*
 * Logback appender that passes the formatted message of every ERROR-level event to
 * NotificationService.error, except events from loggers named com.js.uremotemanage.Notification*,
 * so the notification classes' own errors raise no further notifications. attach registers it on
 * the root logger only when SLF4J is backed by Logback classic. close detaches it, if it was
 * attached, and stops it.
 */
package com.js.uremotemanage;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import org.slf4j.LoggerFactory;

final class NotificationErrors extends AppenderBase<ILoggingEvent> implements AutoCloseable {
    private final NotificationService service;
    private Logger root;

    NotificationErrors(NotificationService service) {
        this.service = service;
    }

    void attach() {
        if (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) instanceof Logger logger) {
            root = logger;
            setContext(root.getLoggerContext());
            setName("desktop-notifications");
            start();
            root.addAppender(this);
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        if (!event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            return;
        }
        String logger = event.getLoggerName();
        if (logger != null && logger.startsWith("com.js.uremotemanage.Notification")) {
            return;
        }
        service.error(event.getFormattedMessage());
    }

    @Override
    public void close() {
        if (root != null) {
            root.detachAppender(this);
        }
        stop();
    }
}
