/*
 * Runs a new FakeKeyTask every second, first after one second, on a fresh Timer. start() calls
 * stop() first so an earlier timer never keeps running, and stop() is harmless to repeat.
 */
package com.ralsatia.caustic;

import java.util.Timer;

public final class FakeKeyScheduler {
    private Timer timer;
    private FakeKeyTask task;

    public final void start() {
        stop();
        timer = new Timer();
        task = new FakeKeyTask();
        timer.schedule(task, 1000L, 1000L);
    }

    public final void stop() {
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if(task != null) {
            task.cancel();
            task = null;
        }
    }
}
