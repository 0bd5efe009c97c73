package com.js.base.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Replacement for the maker's logging library: logback appender that keeps the recent lines for
 * the live view. Each entry has an id one above the previous and its formatted text with the line
 * end. The oldest entries are dropped once the texts pass the byte bound; the newest is always kept.
 */
public final class RingBufferAppender extends AppenderBase<ILoggingEvent> {
    public record LiveEntry(long id, String text) { }
    /** Entries after the asked id; cursor is the last id given out, oldest the first one kept (0 when none). */
    public record LiveSnapshot(List<LiveEntry> entries, long cursor, long oldest) { }

    private final ArrayDeque<LiveEntry> entries = new ArrayDeque<>();
    private final PatternLayout layout = new PatternLayout();
    private long lastId;
    private long bytes;
    private long maxBytes;
    private Level threshold = Level.INFO;

    RingBufferAppender(String pattern) { layout.setPattern(pattern); }

    @Override public void start() {
        layout.setContext(getContext());
        layout.start();
        super.start();
    }

    /** Events below the threshold are left out; a smaller bound drops old entries at once. */
    synchronized void limit(Level threshold, long maxBytes) {
        this.threshold = threshold;
        this.maxBytes = maxBytes;
        trim();
    }

    @Override protected synchronized void append(ILoggingEvent event) {
        if (!event.getLevel().isGreaterOrEqual(threshold)) return;
        LiveEntry entry = new LiveEntry(++lastId, layout.doLayout(event));
        entries.addLast(entry);
        bytes += size(entry);
        trim();
    }

    synchronized LiveSnapshot snapshot(long after) {
        List<LiveEntry> newer = entries.stream().filter(entry -> entry.id() > after).toList();
        return new LiveSnapshot(newer, lastId, entries.isEmpty() ? 0 : entries.getFirst().id());
    }

    private void trim() {
        while (bytes > maxBytes && entries.size() > 1) bytes -= size(entries.removeFirst());
    }

    private static long size(LiveEntry entry) { return entry.text().getBytes(StandardCharsets.UTF_8).length; }
}
