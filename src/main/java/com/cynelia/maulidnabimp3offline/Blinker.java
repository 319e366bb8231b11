/*
 * Repeats a task on the main thread by having one Handler callback post itself again after every
 * run. The running flag gates each run and keeps start from queueing a second loop. stop clears
 * the flag and pulls the queued callback, so the loop ends either way.
 */
package com.cynelia.maulidnabimp3offline;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread at a fixed interval between {@link #start()} and {@link #stop()}. */
public class Blinker {

    /** The time between two runs of the task. */
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick that was already dequeued when stop ran finds running false here, and so
            // neither runs the task nor posts itself again.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts running the task, first after one interval; does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    /** Stops running the task. */
    public void stop() {
        running = false;
        // Dropping the queued tick matters for a quick stop then start: otherwise the old tick
        // would still fire next to the new one and two loops would run.
        handler.removeCallbacks(tick);
    }
}
