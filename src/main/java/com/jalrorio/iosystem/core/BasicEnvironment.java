/*
 * Supplies named text functions for file-name patterns, following the javadoc forms such as {@code
 * now, yyyyMMdd}: each public method takes the pattern's argument strings and returns text. Before
 * evaluation, BasicUsageRule.makeFilename passes in the rule being named through
 * setBasicUsageRule, so secondDivision, index and meta read that rule's start time, size, line
 * count, temporary file and index. The sequence counters and their expiry queue are shared by
 * every rule using the same instance, and sequence is synchronized so concurrent callers cannot
 * interleave counter updates.
 */
package com.jalrorio.iosystem.core;

import com.jalrorio.pathway.compiler.Environment;
import com.jalrorio.utility.QueueNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.stream.Stream;

/**
 * Environment class for io system
 * Provide basic function such as thread index by default
 * Allow user define their customize function to develop file name format
 */
public class BasicEnvironment extends Environment {

    /**
     * The rule whose name is being built, set under BasicUsageRule's static lock just before
     * evaluation; it is null until then, so the rule-based functions only work during
     * makeFilename.
     */
    private BasicUsageRule basicUsageRule;
    /**
     * Current counter for each group name; a new group is stored as -1 so its first returned
     * number is 0.
     */
    private Map<String, Integer> sequence = new HashMap<String, Integer>();
    /**
     * Holds one node for each group created with a timeout argument; a node that poll returns as
     * expired causes that group's counter to be dropped.
     */
    private DelayQueue<QueueNode<String>> timeoutQueue = new DelayQueue<QueueNode<String>>();

    /**
     * Collects the algorithm names of every MessageDigest service from the installed security
     * providers; meta uses it to check a requested hash name and to list the choices in its error.
     */
    private static Stream<String> findHashAlgorithms() {
        return Arrays.stream(Security.getProviders()).map(Provider::getServices).flatMap(Collection::stream)
            .filter(service -> service.getType().equalsIgnoreCase("MessageDigest")).map(Provider.Service::getAlgorithm);
    }

    final void setBasicUsageRule(BasicUsageRule rule) {
        basicUsageRule = rule;
    }

    /**
     * {@code now} without args return a string for current date and time in the default format
     * {@code now, yyyyMMdd} use custom format
     *
     * @param args
     * @return String
     */
    public final String now(String[] args) {
        DateTimeFormatter formatter;
        // An argument is used as a DateTimeFormatter pattern, so yyyyMMdd yields eight digits;
        // with none the shared default formatter is used.
        if (args.length > 0) {
            formatter = DateTimeFormatter.ofPattern(args[0]);
        } else {
            formatter = Utils.formatter;
        }
        return LocalDateTime.now().format(formatter);
    }

    /**
     * {@code secondDivision, 100}
     * Unit time in index 100s
     *
     * @param args
     * @return String
     */
    public final String secondDivision(String[] args) {
        // Integer division of the start time in seconds by the slot width gives the slot number;
        // start 250000 ms with argument 100 gives 250 / 100 = 2. A missing argument throws.
        return String.valueOf(basicUsageRule.start / 1000 / Integer.valueOf(args[0]));
    }

    /**
     * {@code index}
     * Return current thread index.
     *
     * @param args
     * @return
     */
    public final String index(String[] args) {
        return String.valueOf(getThreadIndex());
    }

    /**
     * {@code sequence} {@code sequence, groupname} {@code sequence, groupname, length}
     * {@code sequence, groupname, length, timeout}
     *
     * @param args
     * @return
     */
    public final synchronized String sequence(String[] args) {
        QueueNode<String> node;
        // Expired groups are removed before anything else, so a group whose timeout passed starts
        // again at 0.
        while ((node = timeoutQueue.poll()) != null) {
            sequence.remove(node.getData());
        }

        int length = 2;
        String key = "default";

        if (args.length > 0) {
            key = args[0];
        }
        if (args.length > 1) {
            length = Integer.valueOf(args[1]);
        }
        // The timeout (third argument, in seconds) is only registered when the group is first
        // created, so a later call with a different timeout leaves it unchanged.
        Integer c = sequence.computeIfAbsent(key, k -> {
            if (args.length > 2) {
                int timeout = Integer.valueOf(args[2]);
                timeoutQueue.add(QueueNode.secondAgo(k, timeout));
            }
            return -1;
        });

        // Wraps when the number needs more digits than the width: with length 2, 99 is followed by
        // 100, which has three digits, so 0 is stored instead.
        c++;
        if (c.toString().length() > length) {
            c = 0;
        }
        sequence.put(key, c);

        // A pattern of length zeros makes DecimalFormat pad on the left, so length 2 and value 7
        // give "07".
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < length; i++) {
            pattern.append("0");
        }
        return new DecimalFormat(pattern.toString()).format(c);
    }

    /**
     * Reports a detail of the current rule chosen by the first argument: SIZE, LINE, CREATE or
     * HASH. Every exception, including the ExpressException thrown inside and a missing first
     * argument, ends up wrapped once more in an ExpressException.
     */
    public final String meta(String[] args) throws ExpressException {
        try {
            switch (args[0].toUpperCase()) {
                case "SIZE":
                    long num = basicUsageRule.getSize();
                    if (args.length > 1) {
                        // Only KB changes the unit, rounding up: 1500 bytes gives ceil(1.46) = 2;
                        // any other unit leaves the value in bytes.
                        switch (args[1].toUpperCase()) {
                            case "KB":
                                num = (long) Math.ceil(num / 1024d);
                        }
                    }
                    return String.valueOf(num);
                case "LINE":
                    return String.valueOf(basicUsageRule.line);
                case "CREATE":
                    // A start of 0 is reported as the text NULL instead of being formatted as the
                    // epoch.
                    if (basicUsageRule.start == 0) {
                        return "NULL";
                    } else {
                        DateTimeFormatter formatter;
                        if (args.length > 1) {
                            formatter = DateTimeFormatter.ofPattern(args[1]);
                        } else {
                            formatter = Utils.formatter;
                        }
                        return LocalDateTime.ofInstant(Instant.ofEpochMilli(basicUsageRule.start),
                            ZoneId.systemDefault()).format(formatter);
                    }
                case "HASH":
                    String hash = "MD5";
                    if (args.length > 1) {
                        hash = args[1];
                    }
                    String finalHash = hash;
                    // The requested name is matched case-insensitively against the provider list,
                    // so an unknown name produces an error listing every available algorithm.
                    boolean match = findHashAlgorithms().anyMatch(s -> s.equalsIgnoreCase(finalHash));
                    if (match) {
                        return getHashFromPath(basicUsageRule.temporary, hash);
                    }
                    throw new ExpressException("Undefined hash type " + hash + ", must be chose in " + Arrays.toString(findHashAlgorithms().toArray(String[]::new)));
            }
            throw new ExpressException("Undefined meta type " + args[0]);
        } catch (Exception e) {
            throw new ExpressException(e);
        }
    }

    /**
     * Joins all arguments with no separator; with no arguments the result is an empty string.
     */
    public final String concat(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]);
        }
        return sb.toString();
    }

    /**
     * Streams the file through a DigestInputStream one byte at a time; a null or absent path gives
     * the digest of empty input.
     */
    private String getHashFromPath(Path path, String hashType) throws Exception {
        MessageDigest md = MessageDigest.getInstance(hashType);
        if (path == null || !Files.exists(path)) {
            return toByteString(md.digest());
        }
        try (InputStream is = Files.newInputStream(path); DigestInputStream dis = new DigestInputStream(is, md)) {
            while (dis.read() != -1);
        }
        return toByteString(md.digest());
    }

    public final String toByteString(byte[] bytes) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Adding 0x100 guarantees three hex digits and substring(1) drops the leading 1, so
            // each byte becomes exactly two lowercase digits, e.g. 0x0a becomes "0a".
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * The index is the suffix number IOSystem assigned when it created the rule.
     */
    public int getThreadIndex() {
        return basicUsageRule.getIndex();
    }
}
