package com.jalrorio.iosystem.core;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State of the file a rule is buffering: the open temporary file, what has been written to it, and
 * the limits that make the rule rotate. A subclass sets the limits it needs.
 */
public abstract class FileEntity {

    protected OutputStream writeStream;
    protected Path temporary;
    /**
     * Used to count the lines of a resumed temporary file; the same charset String.getBytes()
     * writes with.
     */
    protected Charset charset = Charset.defaultCharset();
    protected long line;
    protected long size;
    /**
     * Creation time of the temporary file in epoch milliseconds.
     */
    protected long start;
    protected long maxLine;
    protected long maxSize;
    /**
     * Seconds between automatic flushes.
     */
    protected int duration;
    /**
     * When true, a flush also happens with nothing written, and a new temporary file is opened
     * right after each flush.
     */
    protected boolean emptyFile = false;
    protected String lineSeparator = System.lineSeparator();
    final Lock lock = new ReentrantLock();
    private String key;
    private int index;

    public boolean isEmptyFile() {
        return emptyFile;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getSize() {
        return size;
    }

    public long getLine() {
        return line;
    }

    public long getStart() {
        return start;
    }

    public int getDuration() {
        return duration;
    }
}
