/*
 * Base class for creating a rule per key; getNextSuffix returns 1, 2, 3 and so on from an atomic
 * counter, keeping suffixes unique across threads and across every key the factory serves.
 */
package com.jalrorio.iosystem.core;

import com.jalrorio.pathway.parser.ParserException;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RuleFactory {

    private AtomicInteger index = new AtomicInteger(0);

    public abstract BasicUsageRule create(String key) throws IOSystemException, ParserException;

    public int getNextSuffix() {
        return index.incrementAndGet();
    }
}
