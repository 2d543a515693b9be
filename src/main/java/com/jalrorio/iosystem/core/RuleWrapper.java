/*
 * Ties one rule to its IOSystem: gives the rule the system's naming environment, runs a timer that
 * flushes after the rule's duration, and reports WRITE and FLUSH events to the system's listeners.
 * A write runs init to open the stream, then rule.write, then afterWrite, in that order; IOSystem
 * holds the rule lock around each call.
 */
package com.jalrorio.iosystem.core;

import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;

class RuleWrapper {
    private IOSystem system;
    private BasicUsageRule rule;
    private Timer timer;

    RuleWrapper(IOSystem system, BasicUsageRule rule) {
        this.system = system;
        this.rule = rule;
        this.rule.setEnvironment(system.environment);  //Set name environment to usage rule
        // The create callback runs when the rule opens a temporary file and schedules flushes
        // through IOSystem so they take the rule lock; duration 60 fires after 60000 ms and then
        // every 60000 ms, with errors ignored.
        this.rule.setCallback((r) -> {   //Create callback function
                if (timer != null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                system.flush(r.getKey());
                            } catch (IOSystemException _e) {
                                /*Automatically call flush error slient*/
                            }
                        }
                    }, r.getDuration() * 1000L, r.getDuration() * 1000L);
                }
            }
            , (r) -> {   //Flush callback function
                // A cancelled Timer cannot schedule again, so a new one replaces it; the next
                // create callback starts a fresh period.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = new Timer();
                }
                callListener(StoreEvent.FLUSH, r.getKey(), r.getLine(), r.getSize(), r.getStart());
            });
        // A timer exists only for a positive duration; otherwise both callbacks skip the timer
        // work.
        if (this.rule.duration > 0) {
            timer = new Timer();
        }
    }

    public boolean hasContent() {
        return rule.getSize() > 0;
    }

    public void flush() throws IOSystemException {
        try {
            flush(rule.getDirectory().resolve(rule.makeFilename()));
        } catch (ExpressException e) {
            throw new IOSystemException(e);
        }
    }

    public void flush(String filename) throws IOSystemException {
        flush(rule.getDirectory().resolve(filename));
    }

    public void flush(Path filepath) throws IOSystemException {
        // Skips the flush when nothing was written unless the rule keeps empty files.
        if (rule.getSize() > 0 || rule.isEmptyFile()) {
            rule.flush(filepath);
        }
    }

    public void init(byte[] bytes) throws IOSystemException {
        rule.beforeWrite(bytes);
    }

    public void write(byte[] bytes) throws IOSystemException {
        init(bytes);
        rule.write(bytes);
        rule.afterWrite(bytes);
        callListener(StoreEvent.WRITE, rule.getKey(), bytes);
    }

    public void writeLines(String... lines) throws IOSystemException {
        // Lines are joined with the separator plus a trailing one, then encoded with the platform
        // charset; "a" and "b" with "\n" give "a\nb\n".
        byte[] bytes = (String.join(rule.getLineSeparator(), lines) + rule.getLineSeparator()).getBytes();
        write(bytes);
    }

    private void callListener(StoreEvent event, Object... args) {
        system.findListener(event).forEach((l) -> l.call(args));
    }

    void close() {
        // Taking the rule lock keeps timer cancellation from overlapping a flush that is in
        // progress.
        lock();
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } finally {
            release();
        }
    }

    void lock() {
        rule.lock.lock();
    }

    void release() {
        rule.lock.unlock();
    }
}
