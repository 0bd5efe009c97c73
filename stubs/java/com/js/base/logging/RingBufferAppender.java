package com.js.base.logging;

import java.util.List;

/** SKELETON */
public final class RingBufferAppender {
    public record LiveEntry(long id, String text) { }
    public record LiveSnapshot(List<LiveEntry> entries, long cursor, long oldest) { }
}
