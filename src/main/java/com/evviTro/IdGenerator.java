package com.evviTro;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes, so that pending intents with equal intents keep their own extras.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
