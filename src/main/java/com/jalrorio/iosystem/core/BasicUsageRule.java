/*
 * Buffers a rule's writes in a hidden temporary file inside the rule's directory and moves that
 * file to a generated name on flush. beforeWrite opens the stream lazily, restoring line count,
 * size and start time from any leftover temporary file, and fires the create callback; afterWrite
 * updates the counters; flush closes and moves the file, fires the flush callback and resets the
 * state. Names come from the pattern compiled by setNamePattern and evaluated against the
 * environment, so setNamePattern and setCallback must be called before writing or flushing.
 */
package com.jalrorio.iosystem.core;

import com.jalrorio.pathway.compiler.CompilerException;
import com.jalrorio.pathway.compiler.Evaluator;
import com.jalrorio.pathway.parser.ParserException;
import com.jalrorio.pathway.parser.PathwayParser;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class describes the rules of buffered operation for write data, support of rotate.
 * Data is buffered to a temporary file with extension .temp, which is moved to the target path on flush.
 */
public abstract class BasicUsageRule extends FileEntity implements UsageRule, Serializable {

    private static final long serialVersionUID = -6312219074406867026L;
    private static final Logger logger = LoggerFactory.getLogger(BasicUsageRule.class);
    /**
     * Static, so name evaluation is serialized across all rules; needed because an environment
     * shared through IOSystem holds only one current rule at a time.
     */
    private static final Lock sync = new ReentrantLock();
    /**
     * Used until RuleWrapper replaces it with the IOSystem's environment.
     */
    private BasicEnvironment environment = new BasicEnvironment();
    private Consumer<BasicUsageRule> createCallback;
    private Consumer<BasicUsageRule> flushCallback;
    protected Evaluator compiler;

    /**
     * Does work only while no stream is open, that is before the first write after creation or
     * after a flush.
     */
    void beforeWrite(byte[] bytes) throws IOSystemException {
        if (writeStream == null) {
            try {
                temporary = getTemporary();
                // A temporary file left from an earlier run is appended to, so its size, creation
                // time and line count are read back to keep the rotation limits and start time
                // correct.
                if (Files.exists(temporary)) {
                    BasicFileAttributes attrs = Files.getFileAttributeView(temporary, BasicFileAttributeView.class).readAttributes();
                    size = attrs.size();
                    start = attrs.creationTime().toMillis();
                    try (Stream<String> lines = Files.lines(temporary, charset)) {
                        line = lines.count();
                    } catch (Exception _e) {
                        logger.debug("Can't read file line number.", _e);
                    }
                } else {
                    line = 0;
                    size = 0;
                    start = System.currentTimeMillis();
                    if (!Files.exists(temporary.getParent())) {   // If parent is not exists.
                        Files.createDirectories(temporary.getParent());
                    }
                }
                writeStream = Files.newOutputStream(temporary, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // The create callback must be set or this throws; RuleWrapper uses it to start the
                // periodic flush timer.
                createCallback.accept(this);
            } catch (IOException e) {
                throw new IOSystemException(e);
            }
        }
    }

    void afterWrite(byte[] bytes) throws IOSystemException {
        line++;
        size += bytes.length;
    }

    @Override
    public Path getTemporary() {
        return getDirectory().resolve(getTemporaryName());
    }

    @Override
    public String getTemporaryName() {
        // Key "log$1" gives ".log$1.temp".
        return String.format(".%s.temp", getKey());
    }

    @Override
    public void flush(Path path) throws IOSystemException {
        Objects.requireNonNull(path);
        try {
            if (!Files.exists(path.getParent())) {
                Files.createDirectories(path.getParent());
            }
            // With an open stream the temporary file is moved; otherwise an empty file is created
            // at the target, so a flush before any write still produces a file. Both calls throw
            // if the target already exists.
            if (writeStream != null) {
                writeStream.close();
                Files.move(temporary, path);
            } else {
                Files.createFile(path);
            }
        } catch (Exception e) {
            throw new IOSystemException(e);
        } finally {
            flushCallback.accept(this);
            renew();
            if (isEmptyFile()) {
                try {
                    beforeWrite(new byte[0]);
                } catch (IOSystemException ignored) {
                }
            }
        }
    }

    /**
     * Uses the name generated from the pattern, resolved against the rule's directory.
     */
    public void flush() throws IOSystemException {
        try {
            flush(getDirectory().resolve(makeFilename()));
        } catch (ExpressException e) {
            throw new IOSystemException(e);
        }
    }

    @Override
    public String makeFilename() throws ExpressException {
        Objects.requireNonNull(compiler);
        try {
            sync.lock();
            environment.setBasicUsageRule(this);
            return compiler.evaluation(environment);
        } catch (CompilerException e) {
            throw new ExpressException(e);
        } finally {
            sync.unlock();
        }
    }

    /**
     * Reset write state after flush
     */
    private void renew() {
        // Start is set to now so the next file's start time counts from this flush even if nothing
        // is written for a while.
        writeStream = null;
        temporary = null;
        line = 0;
        size = 0;
        start = System.currentTimeMillis();
    }

    public final void setEnvironment(BasicEnvironment environment) {
        this.environment = environment;
    }

    public final void setNamePattern(String namePattern) throws ParserException {
        Objects.requireNonNull(namePattern);
        // The pattern is parsed once here and the evaluator is reused for every flush.
        this.compiler = new Evaluator(new PathwayParser().parser(namePattern));
    }

    public final void setCallback(Consumer<BasicUsageRule> create, Consumer<BasicUsageRule> flush) {
        createCallback = create;
        flushCallback = flush;
    }
}
