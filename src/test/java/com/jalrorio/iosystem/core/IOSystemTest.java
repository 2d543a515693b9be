/*
 * Tests IOSystem end to end in a JUnit temporary folder. Each test registers an OrdinaryLandRule
 * factory under the key "log", giving it a file-name pattern and limits on lines, bytes and
 * seconds. It then writes through the system, flushes, and checks the files the pattern named. The
 * tests expect data to wait in a hidden ".log$1.temp" file until a flush, and expect "log$1",
 * "log$2" to address the rules made for "log". Listeners, statistics, the default factory, resumed
 * temporary files and the functions sequence, meta, now, concat and index are covered too.
 */
package com.jalrorio.iosystem.core;

import com.jalrorio.pathway.parser.ParserException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IOSystemTest {

    private static final String N = System.lineSeparator();

    @TempDir
    Path dir;

    /**
     * Adds a function that patterns call as {tag(x)}; the test expects "tagged-" followed by its
     * first argument.
     */
    public static class Tagged extends BasicEnvironment {
        public String tag(String[] args) {
            return "tagged-" + args[0];
        }
    }

    /**
     * Every create call returns a fresh rule in the test folder; tests pass 0 for a limit they do
     * not want to reach.
     */
    private RuleFactory factory(String pattern, int maxLine, int maxSize, int duration) {
        return new RuleFactory() {
            @Override
            public BasicUsageRule create(String key) throws ParserException {
                return new OrdinaryLandRule(dir, pattern, maxLine, maxSize, duration);
            }
        };
    }

    /**
     * Each call builds a new IOSystem, so no counters or rules carry over between the systems a
     * test makes.
     */
    private IOSystem register(String pattern, int maxLine, int maxSize, int duration) {
        IOSystem system = new IOSystem();
        system.register("log", factory(pattern, maxLine, maxSize, duration));
        return system;
    }

    /**
     * Uses the platform charset, the same one String.getBytes() wrote with.
     */
    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)));
    }

    @Test
    void writesAndFlushesThroughIOSystem() throws Exception {
        // {index()} gives 1 for the first rule of the key, so the first flush is expected in
        // out-1.txt.
        IOSystem system = register("out-{index()}.txt", 0, 0, 0);
        // write adds no separator, so "a" and "b" share one line: the expected content is "ab", N,
        // "c", N, "d", N.
        system.write("log", "a".getBytes());
        system.writeLine("log", "b");
        system.writeLines("log", "c", "d");
        assertTrue(Files.exists(dir.resolve(".log$1.temp")));
        system.flush("log$1");
        assertEquals("ab" + N + "c" + N + "d" + N, read("out-1.txt"));
        assertFalse(Files.exists(dir.resolve(".log$1.temp")));

        system.writeLine("log", "e");
        // A given name replaces the pattern and lands in the rule's folder; a Path may point into
        // a subfolder that does not exist yet.
        system.flush("log$1", "named.txt");
        system.writeLine("log", "f");
        system.flush("log$1", dir.resolve("sub/path.txt"));
        assertEquals("e" + N, read("named.txt"));
        assertEquals("f" + N, read("sub/path.txt"));
        system.writeLine("log", "g");
        // The bare registered key is accepted by flush as well.
        system.flush("log", "registered.txt");
        assertEquals("g" + N, read("registered.txt"));
        // A key with no rule behind it fails with IOSystemException.
        assertThrows(IOSystemException.class, () -> system.flush("none"));
    }

    @Test
    void rotatesByLineAndBySize() throws Exception {
        // With a limit of 2, writing x2 reaches it and sends x1 and x2 to 00.lines; x3 stays
        // buffered until the flush below.
        IOSystem lines = register("{sequence(l)}.lines", 2, 0, 0);
        for (int i = 1; i <= 3; i++) {
            lines.writeLine("log", "x" + i);
        }
        assertEquals("x1" + N + "x2" + N, read("00.lines"));
        lines.flush("log$1");

        // The second 3-byte write lifts the buffer to 6 bytes, past 4, so 00.size holds 6 bytes;
        // the third "abc" stays buffered, hence no 01.size.
        IOSystem size = register("{sequence(s)}.size", 0, 4, 0);
        for (int i = 0; i < 3; i++) {
            size.write("log", "abc".getBytes());
        }
        assertEquals("abcabc", read("00.size"));
        assertFalse(Files.exists(dir.resolve("01.size")));
    }

    @Test
    void durationTimerFlushesWithoutACallAndEndsAtClose() throws Exception {
        // Threads that already exist are remembered so that only timers started by this system are
        // checked after close.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // With a 1 second duration the timer flushes the line with no flush call; the loop waits
        // up to 4 seconds for 00.txt.
        IOSystem system = register("{sequence(t)}.txt", 0, 0, 1);
        system.writeLine("log", "tick");
        for (int i = 0; i < 40 && !Files.exists(dir.resolve("00.txt")); i++) {
            Thread.sleep(100);
        }
        assertEquals("tick" + N, read("00.txt"));
        // After close, every new thread named from "Timer" must end within 2 seconds.
        system.close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    void defaultFactoryServesUnregisteredKeys() throws Exception {
        IOSystem system = new IOSystem();
        // Without a default factory an unknown key fails; once one is set it serves "other",
        // addressed as "other$1".
        assertThrows(IOSystemException.class, () -> system.writeLine("other", "x"));
        system.setDefaultRuleFactory(factory("default.txt", 0, 0, 0));
        system.writeLine("other", "x");
        system.flush("other$1");
        assertEquals("x" + N, read("default.txt"));
    }

    @Test
    void concurrentRulesLoseNoLine() throws Exception {
        IOSystem system = new IOSystem();
        // The test expects this key to hold two rules, flushed below as log$1 and log$2.
        system.register("log", factory("{index()}.txt", 0, 0, 0), 2);
        // Holds the first writes until two threads write at once, so the key needs a second rule.
        CountDownLatch both = new CountDownLatch(2);
        system.registerListener(StoreEvent.WRITE, args -> {
            // Each write counts down once; when both threads have arrived the count is 0, so later
            // awaits return at once.
            both.countDown();
            try {
                both.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<?>> done = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            int thread = t;
            done.add(pool.submit(() -> {
                // Each line reads "thread-i", so the 200 lines written are all distinct.
                for (int i = 0; i < 100; i++) {
                    system.writeLine("log", thread + "-" + i);
                }
                return null;
            }));
        }
        for (Future<?> future : done) {
            future.get(10, TimeUnit.SECONDS);
        }
        pool.shutdown();
        system.flush("log$1");
        system.flush("log$2");
        // The lines may be split between 1.txt and 2.txt in any way; 200 lines, all unique, shows
        // none was lost or doubled.
        List<String> all = new ArrayList<>(Files.readAllLines(dir.resolve("1.txt")));
        all.addAll(Files.readAllLines(dir.resolve("2.txt")));
        assertEquals(200, all.size());
        assertEquals(200, new HashSet<>(all).size());
    }

    @Test
    void listenersAndStatisticsSeeWritesAndFlushes() throws Exception {
        IOSystem system = register("{index()}.txt", 0, 0, 0);
        List<Object[]> writes = new ArrayList<>();
        List<Object[]> flushes = new ArrayList<>();
        system.registerListener(StoreEvent.WRITE, writes::add);
        system.registerListener(StoreEvent.FLUSH, flushes::add);
        // writeLines and writeLine each raise one WRITE event, two in all, with the rule key
        // first.
        system.writeLines("log", "a", "b");
        system.writeLine("log", "c");
        system.flush("log$1");
        // The flushed file's size is the byte count that both the FLUSH event and Statistics must
        // report.
        long bytes = Files.size(dir.resolve("1.txt"));
        assertEquals(2, writes.size());
        assertEquals("log$1", writes.get(0)[0]);
        // The fourth FLUSH argument, the start time, changes each run, so only the first three are
        // compared.
        assertEquals(Arrays.asList("log$1", 2L, bytes), Arrays.asList(flushes.get(0)).subList(0, 3));
        Statistics statistics = system.getStatistics();
        assertEquals(1, statistics.getFiles());
        assertEquals(2, statistics.getLines());
        assertEquals(bytes, statistics.getBytes());
    }

    @Test
    void nameEnvironmentAddsFunctionsBeforeRegister() throws Exception {
        IOSystem system = new IOSystem();
        // The name environment must be set before the first register; setting it afterwards fails,
        // as the last assertion checks.
        system.setNameEnvironment(new Tagged());
        system.register("log", factory("{tag(x)}.txt", 0, 0, 0));
        system.writeLine("log", "a");
        system.flush("log$1");
        assertTrue(Files.exists(dir.resolve("tagged-x.txt")));
        assertThrows(IOSystemException.class, () -> system.setNameEnvironment(new Tagged()));
    }

    @Test
    void resumesTemporaryFileLeftByEarlierRun() throws Exception {
        // A temporary file from an earlier run is resumed: its line stays ahead of the new one and
        // is counted, so {meta(LINE)} gives 2.
        Files.write(dir.resolve(".log$1.temp"), ("old" + N).getBytes());
        IOSystem system = register("{meta(LINE)}.txt", 0, 0, 0);
        system.writeLine("log", "new");
        system.flush("log$1");
        assertEquals("old" + N + "new" + N, read("2.txt"));
    }

    @Test
    void sequenceCountsPerGroupWrapsAndRestartsAfterTimeout() throws Exception {
        // A one-line limit makes each write a file, 11 in all. Counter a has 3 digits and reaches
        // 010; counter g has 1 digit and wraps from 9 to 0. So the 10th file is 009-9 and the 11th
        // is 010-0.
        IOSystem system = register("{sequence(a,3)}-{sequence(g,1)}.txt", 1, 0, 0);
        for (int i = 0; i < 11; i++) {
            system.writeLine("log", "x");
        }
        assertTrue(Files.exists(dir.resolve("009-9.txt")));
        assertTrue(Files.exists(dir.resolve("010-0.txt")));

        // Counter n gives 00, 01, 02. Counter t gives 00, 01, then restarts at 00 after the 1.1
        // second pause, longer than its third argument, giving 02-00.
        IOSystem timed = register("{sequence(n)}-{sequence(t,2,1)}.t", 1, 0, 0);
        timed.writeLine("log", "x");
        timed.writeLine("log", "x");
        Thread.sleep(1100);
        timed.writeLine("log", "x");
        assertTrue(Files.exists(dir.resolve("01-01.t")));
        assertTrue(Files.exists(dir.resolve("02-00.t")));
    }

    @Test
    void metaGivesSizeLinesAndHashAndRejectsUnknownTypes() throws Exception {
        IOSystem system = register("{meta(SIZE)}-{meta(SIZE,KB)}-{meta(LINE)}-{meta(HASH)}.txt", 0, 0, 0);
        // For 1025 bytes, SIZE gives 1025 and SIZE,KB rounds up to 2. LINE gives 1 for one write
        // without a separator, and HASH gives the MD5 as 32 lowercase hex digits.
        byte[] data = new byte[1025];
        Arrays.fill(data, (byte) 'x');
        system.write("log", data);
        system.flush("log$1");
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        assertTrue(Files.exists(dir.resolve("1025-2-1-" + md5 + ".txt")));

        IOSystem unknown = register("{meta(COLOR)}.txt", 0, 0, 0);
        unknown.writeLine("log", "kept");
        // An unknown meta type fails the flush and leaves the buffered line in the temporary file.
        assertThrows(IOSystemException.class, () -> unknown.flush("log$1"));
        assertEquals("kept" + N, read(".log$1.temp"));
    }

    @Test
    void nowConcatAndIndexNameTheFile() throws Exception {
        // now(yyyy) formats the current time; concat joins its arguments, the quoted 'b c' keeps
        // its space and the nested {index()} adds 1.
        IOSystem system = register("{now(yyyy)}-{concat(a,'b c',{index()})}.txt", 0, 0, 0);
        system.writeLine("log", "x");
        system.flush("log$1");
        assertTrue(Files.exists(dir.resolve(Year.now() + "-ab c1.txt")));
    }
}
