/*
 * Routes writes and flushes by key to rules built by registered factories. Each key has a queue of
 * idle wrappers and a semaphore: a write takes a permit, borrows an idle wrapper or creates one
 * from the key's factory or the default factory, runs under the rule lock, then returns the
 * wrapper to the queue. Because a wrapper is only created when none is idle, the permit count caps
 * how many rules, and so temporary files, a key has. Flushes look wrappers up by rule key and take
 * only the rule lock. Listeners per event get write and flush notices, with Statistics listening
 * for FLUSH.
 */
package com.jalrorio.iosystem.core;

import com.jalrorio.pathway.parser.ParserException;

import java.io.Closeable;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOSystem implements Serializable, Closeable {
    private static final Logger logger = LoggerFactory.getLogger(IOSystem.class);
    private static final long serialVersionUID = -5046569677615442614L;
    /**
     * Shared by every rule this system creates; it can only be replaced through setNameEnvironment
     * before any key is registered.
     */
    BasicEnvironment environment = new BasicEnvironment();
    private RuleFactory defaultRuleFactory;
    private Map<String, RuleFactory> factories = new ConcurrentHashMap<String, RuleFactory>();
    /**
     * Idle wrappers per registered key, waiting to be borrowed by the next write.
     */
    private Map<String, Queue<RuleWrapper>> rules = new ConcurrentHashMap<String, Queue<RuleWrapper>>();
    private Map<StoreEvent, List<Listener>> listeners = new ConcurrentHashMap<StoreEvent, List<Listener>>();
    private Map<String, RuleWrapper> wrappers = new ConcurrentHashMap<String, RuleWrapper>();
    /**
     * Permit count per key: the concurrency passed to register, or one when none was given.
     */
    private Map<String, Semaphore> threadLimits = new ConcurrentHashMap<String, Semaphore>();
    private Statistics counter = new Statistics();
    private ExecutorService executor;

    public IOSystem() {
        this(Executors.newSingleThreadExecutor());
    }

    public IOSystem(ExecutorService executor) {
        this.executor = executor;
        registerListener(StoreEvent.FLUSH, counter);
    }

    @Override
    public void close() {
        // Stops the executor and cancels each rule's timer; buffered data is not flushed here, so
        // callers flush first if they need the files.
        executor.shutdownNow();
        wrappers.values().forEach(RuleWrapper::close);
    }

    public void register(String key, RuleFactory ruleFactory, int concurrent) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(ruleFactory);
        if (factories.containsKey(key)) {
            // Index 0 is getStackTrace and 1 is register itself, so index 2 is the caller; through
            // the two-argument overload that caller is the overload.
            StackTraceElement element = Thread.currentThread().getStackTrace()[2];
            logger.warn("Key {} already has registered. This request call in method {}.{} line {}.",
                key, element.getClassName(), element.getMethodName(), element.getLineNumber());
        }
        factories.put(key, ruleFactory);
        // A count of 0 stores nothing here, leaving computeIfAbsent to create a single-permit
        // semaphore on first use; registering again with a nonzero count replaces the semaphore.
        if (concurrent != 0) {
            threadLimits.put(key, new Semaphore(concurrent));
        }
        try {
            // Creates the first wrapper right away and opens its temporary file, so a leftover
            // file is picked up and its timer started; failures are only logged.
            computeIfAbsent(key, ruleWrapper -> {
                ruleWrapper.init(new byte[0]);
                logger.debug("RuleFactory {} registered.", key);
            });
        } catch (IOSystemException e) {
            logger.error("", e);
        }
    }

    public void register(String key, RuleFactory ruleFactory) {
        register(key, ruleFactory, 0);
    }

    public void setDefaultRuleFactory(RuleFactory defaultRuleFactory) {
        this.defaultRuleFactory = defaultRuleFactory;
    }

    public Set<String> registered() {
        return factories.keySet();
    }

    public void registerListener(StoreEvent event, Listener reference) {
        findListener(event).add(reference);
    }

    public void setNameEnvironment(BasicEnvironment environment) throws IOSystemException {
        // Wrappers copy the environment when they are built, so it must be set before any
        // registration.
        if (registered().size() > 0) {
            throw new IOSystemException("Call method setNameEnvironment must before register any rule.");
        }
        this.environment = environment;
    }

    public void write(String key, byte[] bytes) throws IOSystemException {
        computeIfAbsent(key, ruleWrapper -> ruleWrapper.write(bytes));
    }

    public void writeLine(String key, String line) throws IOSystemException {
        writeLines(key, line);
    }

    public void writeLines(String key, String... lines) throws IOSystemException {
        computeIfAbsent(key, ruleWrapper -> ruleWrapper.writeLines(lines));
    }

    public void flush(String key) throws IOSystemException {
        computeWaitForLock(key, RuleWrapper::flush);
    }

    /**
     * @param ifEmpty if true, flush also when nothing has been written
     * @throws IOSystemException
     */
    public void flush(String key, boolean ifEmpty) throws IOSystemException {
        computeWaitForLock(key, ruleWrapper -> {
            // Content means a size above zero bytes.
            if (ruleWrapper.hasContent() || ifEmpty) {
                ruleWrapper.flush();
            }
        });
    }

    public void flush(String key, String filename) throws IOSystemException {
        computeWaitForLock(key, (instance) -> instance.flush(filename));
    }

    public void flush(String key, Path filepath) throws IOSystemException {
        computeWaitForLock(key, (instance) -> instance.flush(filepath));
    }

    /**
     * Unknown keys throw here rather than falling back to the default factory.
     */
    private void computeWaitForLock(String key, Processor processor) throws IOSystemException {
        // Wrappers are stored under the suffixed rule key, such as "log$1", and the first one also
        // under the registered key. Only the rule lock is taken here, not the key's semaphore.
        RuleWrapper ruleWrapper = wrappers.get(key);
        if (ruleWrapper != null) {
            try {
                ruleWrapper.lock();
                processor.process(ruleWrapper);
            } catch (Exception ex) {
                throw new IOSystemException(ex);
            } finally {
                ruleWrapper.release();
            }
        } else {
            throw new IOSystemException("Undefined rule for '" + key + "'");
        }
    }


    private void computeIfAbsent(String key, Processor processor) throws IOSystemException {
        // Queue and semaphore are created lazily, so keys served by the default factory also get a
        // limit of one permit.
        Queue<RuleWrapper> ruleQueue = rules.computeIfAbsent(key, (k) -> new ConcurrentLinkedQueue<RuleWrapper>());
        Semaphore limit = threadLimits.computeIfAbsent(key, (s) -> new Semaphore(1));
        try {
            // Blocks until a permit is free; an interrupt is rethrown as IOSystemException without
            // holding a permit.
            limit.acquire();
        } catch (InterruptedException _e) {
            throw new IOSystemException(_e);
        }
        RuleWrapper ruleWrapper = ruleQueue.poll();
        if (ruleWrapper == null) {
            RuleFactory factory = factories.get(key);
            // Factories are looked up by exact key; without one and without a default factory, the
            // permit is released and the write fails.
            if (factory == null) {   //Try use default factory instance, if undefined.
                if (defaultRuleFactory == null) {
                    limit.release();
                    throw new IOSystemException("Undefined rule for '" + key + "'");
                } else {
                    factory = defaultRuleFactory;
                }
            }
            BasicUsageRule usageRule = null;
            try {
                usageRule = factory.create(key);
            } catch (ParserException e) {
                // Each failure path releases the permit taken above, otherwise the key would lose
                // a slot for good.
                limit.release();
                throw new IOSystemException(e);
            } catch (IOSystemException e) {
                limit.release();
                throw e;
            }
            // The suffix comes from the factory's counter, so keys sharing the default factory
            // share numbering: writing to a and then to b gives "a$1" and "b$2".
            int suffix = factory.getNextSuffix();
            usageRule.setIndex(suffix);
            usageRule.setKey(key + "$" + suffix);
            ruleWrapper = new RuleWrapper(this, usageRule);
            wrappers.put(usageRule.getKey(), ruleWrapper);
            // Only the first wrapper for a key is reachable by the plain key.
            wrappers.putIfAbsent(key, ruleWrapper);
        }
        try {
            ruleWrapper.lock();
            processor.process(ruleWrapper);
        } catch (Exception ex) {
            throw new IOSystemException(ex);
        } finally {
            // Runs on failure too, returning the wrapper to the idle queue before its lock and the
            // permit are released.
            ruleQueue.add(ruleWrapper);
            ruleWrapper.release();
            limit.release();
        }
    }

    public List<Listener> findListener(StoreEvent event) {
        // Creates an empty list on first lookup, so callers such as registerListener can add to
        // the result directly.
        return listeners.computeIfAbsent(event, (e) -> new ArrayList<Listener>());
    }

    public Statistics getStatistics() {
        return counter;
    }

    private interface Processor {
        void process(RuleWrapper ruleWrapper) throws IOSystemException;
    }
}
