/*
 * A process-wide atomic counter: each call returns the last value plus one, starting at 1, so
 * callers on different threads still get different codes.
 */
package com.cynelia.maulidnabimp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on every call. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
