/*
 * Checks against real time that touches keep the 300 ms task from running, and that stop ends the
 * runs.
 */
package com.zentaria.service.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IntervalSchedulerTest {

    @Test
    void runsOnlyWhenIdleForTheIntervalAndNotAfterStop() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        AtomicInteger runs = new AtomicInteger();
        IntervalScheduler scheduler = new IntervalScheduler(executor, runs::incrementAndGet, 300, TimeUnit.MILLISECONDS);
        scheduler.start();
        // Ten touches 60 ms apart span 600 ms, twice the interval, yet the idle time never reaches
        // 300 ms.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(60);
            scheduler.touch();
        }
        assertEquals(0, runs.get());
        Thread.sleep(750);
        // 750 ms of quiet fits about two runs; the range leaves slack for timing.
        assertTrue(runs.get() >= 1 && runs.get() <= 3, "runs: " + runs.get());
        scheduler.stop();
        int stopped = runs.get();
        // More than two intervals pass after stop with the count unchanged.
        Thread.sleep(700);
        assertEquals(stopped, runs.get());
        executor.shutdownNow();
    }
}
