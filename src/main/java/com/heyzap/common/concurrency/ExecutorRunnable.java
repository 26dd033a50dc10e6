/*
 * Wraps a task so that run() either calls execute() at once on the caller's thread or posts it to
 * an executor, as chosen by the ThreadConfig given at construction.
 */
package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;

/** Runs execute() on the calling thread or on the executor, as its ThreadConfig says. */
public abstract class ExecutorRunnable implements Runnable {

    public enum ThreadConfig {
        CALLING_THREAD, EXECUTOR
    }

    private final ThreadConfig threadConfig;
    private final Executor executor;

    public ExecutorRunnable(ThreadConfig threadConfig, Executor executor) {
        this.threadConfig = threadConfig;
        this.executor = executor;
    }

    public abstract void execute();

    @Override
    public void run() {
        if (threadConfig == ThreadConfig.CALLING_THREAD) {
            execute();
        } else {
            // Under EXECUTOR the executor must be non-null; under CALLING_THREAD it is never used.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }
    }
}
