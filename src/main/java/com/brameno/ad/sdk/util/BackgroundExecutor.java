package com.brameno.ad.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * It executes {@link Runnable} items in background threads.
 */
public enum BackgroundExecutor {
    instance;

    /**
     * A cached pool starts threads as needed and reuses idle ones, with no fixed upper limit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Submits a task to perform asynchronously in background thread.
     *
     * @param runnable a code block to execute
     */
    public final Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }
}
