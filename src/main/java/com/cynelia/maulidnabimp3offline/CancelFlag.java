/*
 * Implements CacheTask with one flag that only ever goes from false to true, so a cancelled task
 * stays cancelled.
 */
package com.cynelia.maulidnabimp3offline;

/** A CacheTask that is only its flag; volatile, so a cancel on one thread is seen by the worker on another. */
public class CancelFlag implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
