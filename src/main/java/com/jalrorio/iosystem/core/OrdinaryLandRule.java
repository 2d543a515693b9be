/*
 * A concrete rule whose files live in a fixed directory, with line, size and duration limits from
 * the constructor, that writes bytes straight into the open temporary stream.
 */
package com.jalrorio.iosystem.core;

import com.jalrorio.pathway.parser.ParserException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

public class OrdinaryLandRule extends LineSizeTimeRule {

    private static final long serialVersionUID = 6037471836412112814L;
    private Path directory;

    public OrdinaryLandRule(Path directory, String namePattern, int maxLine, int maxSize, int duration)
        throws ParserException {
        this.directory = directory;
        this.maxLine = maxLine;
        this.maxSize = maxSize;
        this.duration = duration;
        // Parsed last, so a bad pattern makes the constructor throw ParserException.
        setNamePattern(namePattern);
    }

    @Override
    public Path getDirectory() {
        Objects.requireNonNull(directory);
        return directory;
    }

    @Override
    public void write(byte[] bytes) throws IOSystemException {
        try {
            // The stream must already be open, which RuleWrapper.write ensures by calling init
            // first.
            writeStream.write(bytes);
        } catch (IOException e) {
            // On a write error the data written so far is flushed to a file before the error is
            // rethrown.
            this.flush();
            throw new IOSystemException(e);
        }
    }
}
