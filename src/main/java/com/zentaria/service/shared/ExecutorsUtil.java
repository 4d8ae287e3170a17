/*
 * Builds cached thread pools whose threads carry a chosen daemon flag and a name plus a counter;
 * each call makes its own counter, so every pool numbers its threads from 0.
 */
package com.zentaria.service.shared;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ExecutorsUtil {
    /**
     * A cached thread pool whose threads are named name-0, name-1, ...
     */
    public static ExecutorService newCachedThreadPool(final String name, final boolean daemon) {
        final AtomicLong threadCount = new AtomicLong(0);
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, name + "-" + threadCount.getAndIncrement());
            thread.setDaemon(daemon);
            return thread;
        });
    }
}
