package com.jalrorio.iosystem.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * FLUSH listener that totals the files flushed and the lines and bytes they held. Flushes may come
 * from the duration timer's thread, so the totals are atomic.
 */
public class Statistics implements Listener {

    private final AtomicLong files = new AtomicLong();
    private final AtomicLong lines = new AtomicLong();
    private final AtomicLong bytes = new AtomicLong();

    /**
     * @param args rule key, lines, bytes, start
     */
    @Override
    public void call(Object... args) {
        files.incrementAndGet();
        lines.addAndGet((Long) args[1]);
        bytes.addAndGet((Long) args[2]);
    }

    public long getFiles() {
        return files.get();
    }

    public long getLines() {
        return lines.get();
    }

    public long getBytes() {
        return bytes.get();
    }
}
