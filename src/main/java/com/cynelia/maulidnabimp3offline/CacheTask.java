/*
 * A cancel hook between threads: one side calls cancel, the worker polls isCancelled.
 */
package com.cynelia.maulidnabimp3offline;

/** A piece of cache work that another thread may cancel; the thread doing it checks isCancelled and stops. */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
