/*
 * Tests the utility helpers: SimpleCase path decoding, moving and link resolution, ElementPool
 * reuse, and QueueNode delays inside a DelayQueue.
 */
package com.jalrorio.utility;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Year;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilityTest {

    @Test
    void decodesPathPatterns() {
        Path file = Paths.get("/in/a.txt");
        // "direct:" or a bare path replaces the folder and keeps the name. sed:N edits the file
        // name, sed:F the full path, and sed:E the name with the replacement evaluated as a
        // pattern. Comma-separated steps run in order.
        assertEquals(Paths.get("/out/a.txt"), SimpleCase.decodePathPattern(file, "direct:/out"));
        assertEquals(Paths.get("/out/a.txt"), SimpleCase.decodePathPattern(file, "/out"));
        assertEquals(Paths.get("/in/a.bak"), SimpleCase.decodePathPattern(file, "sed:N|\\.txt$|.bak|"));
        assertEquals(Paths.get("/out/a.txt"), SimpleCase.decodePathPattern(file, "sed:F|^/in|/out|"));
        assertEquals(Paths.get("/in/" + Year.now() + ".txt"), SimpleCase.decodePathPattern(file, "sed:E|^a|{now(yyyy)}|"));
        assertEquals(Paths.get("/out/b.txt"), SimpleCase.decodePathPattern(file, "direct:/out, sed:N|a|b|"));
        // An empty first step drops the folder, leaving a relative a.bak.
        assertEquals(Paths.get("a.bak"), SimpleCase.decodePathPattern(file, ", sed:N|\\.txt$|.bak|"));
    }

    @Test
    void movesIntoMissingFoldersAndReadsLinks(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("a.txt"), "x".getBytes());
        // move creates the missing folders new/sub before placing the file.
        Path moved = SimpleCase.move(file, "direct:" + dir.resolve("new/sub"));
        assertEquals(dir.resolve("new/sub/a.txt"), moved);
        assertTrue(Files.exists(moved));
        Path link = Files.createSymbolicLink(dir.resolve("link"), moved);
        // toRealPath follows a link to its target and returns a plain file's path unchanged.
        assertEquals(moved, SimpleCase.toRealPath(link));
        assertEquals(moved, SimpleCase.toRealPath(moved));
        // An empty pattern moves the file to the relative path a.txt in the working directory, so
        // it is deleted afterwards.
        Path here = SimpleCase.move(moved, "");
        try {
            assertEquals(Paths.get("a.txt"), here);
            assertTrue(Files.exists(here));
        } finally {
            Files.deleteIfExists(here);
        }
    }

    @Test
    void poolHandsBackReturnedElementFirst() {
        AtomicInteger made = new AtomicInteger();
        ElementPool<Integer> pool = new ElementPool<>(made::incrementAndGet);
        // The supplier runs only when the pool is empty: 1 is made, the returned 7 comes back
        // first, then 2 is made, and poll gives null.
        assertEquals(1, pool.computeIfAbsent());
        pool.returnResource(7);
        assertEquals(7, pool.computeIfAbsent());
        assertEquals(2, pool.computeIfAbsent());
        assertNull(pool.poll());
    }

    @Test
    void delayQueueReleasesNodesWhenDue() throws Exception {
        DelayQueue<QueueNode<String>> queue = new DelayQueue<>();
        // timeAgo delays relative to now and appointTime takes an epoch-millisecond time. The past
        // node is due at once, while poll waits for the 300 ms node, at least 200 ms as checked.
        queue.add(QueueNode.timeAgo("later", TimeUnit.MILLISECONDS, 300));
        queue.add(QueueNode.appointTime("due", System.currentTimeMillis() - 100));
        assertEquals("due", queue.poll().getData());
        assertNull(queue.poll());
        long before = System.currentTimeMillis();
        assertEquals("later", queue.poll(2, TimeUnit.SECONDS).getData());
        assertTrue(System.currentTimeMillis() - before >= 200);
    }
}
