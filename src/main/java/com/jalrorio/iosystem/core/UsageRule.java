package com.jalrorio.iosystem.core;

import java.nio.file.Path;

/**
 * Where a rule buffers its data, how it names the file it flushes to, and how it writes.
 */
public interface UsageRule {

    Path getDirectory();

    Path getTemporary();

    String getTemporaryName();

    void flush(Path path) throws IOSystemException;

    String makeFilename() throws ExpressException;

    void write(byte[] bytes) throws IOSystemException;
}
