/*
 * Runs a task once a full interval passes without a touch, using one-shot timers that re-arm
 * instead of running at a fixed rate. start records a touch and arms check. check runs the task
 * when idle time has reached the interval and otherwise waits out the rest. stop clears running,
 * so schedule arms nothing more.
 */
package com.zentaria.service.shared;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task on the given scheduler each time nothing has touched it for the interval.
 */
public class IntervalScheduler {
    private final ScheduledExecutorService scheduler;
    private final Runnable task;
    private final long intervalNanos;
    private volatile long lastTouch = System.nanoTime();
    private ScheduledFuture<?> future;
    private boolean running;

    public IntervalScheduler(ScheduledExecutorService scheduler, Runnable task, long interval, TimeUnit unit) {
        this.scheduler = scheduler;
        this.task = task;
        this.intervalNanos = unit.toNanos(interval);
    }

    public synchronized void start() {
        running = true;
        touch();
        schedule(intervalNanos);
    }

    public synchronized void stop() {
        running = false;
        if (future != null) {
            future.cancel(false);
        }
    }

    public void touch() {
        lastTouch = System.nanoTime();
    }

    private synchronized void schedule(long delayNanos) {
        if (running) {
            future = scheduler.schedule(this::check, delayNanos, TimeUnit.NANOSECONDS);
        }
    }

    private void check() {
        long idle = System.nanoTime() - lastTouch;
        if (idle >= intervalNanos) {
            task.run();
            touch();
            idle = 0;
        }
        // With a 300 ms interval and a touch 100 ms before the check, idle is 100 and the next
        // check comes 200 ms later.
        schedule(intervalNanos - idle);
    }
}
