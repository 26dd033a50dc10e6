/*
 * A handle's released future completes once, on the first release(); later calls do nothing
 * because SettableFuture.set then returns false. SerialQueue chains the next turn on that future,
 * and onRelease passes a release on to another queued handle.
 */
package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;

/** A place in a SerialQueue; releasing it lets the next handle of the queue go. */
public class QueueHandle {

    /**
     * Runs each command on the thread that calls execute, so listeners attached with it run inline
     * in complete() or addListener().
     */
    static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    final SettableFuture<Void> released = SettableFuture.create();

    public void release() {
        released.set(null);
    }

    /**
     * Releases whether the future succeeds or fails, since a plain Runnable listener ignores the
     * outcome.
     */
    public void releaseWhen(SettableFuture<?> future, Executor executor) {
        future.addListener(new Runnable() {
            @Override
            public void run() {
                release();
            }
        }, executor);
    }

    void onRelease(final SettableFuture<QueueHandle> queued) {
        released.addListener(new Runnable() {
            @Override
            public void run() {
                queued.addListener(new SettableFuture.Listener<QueueHandle>() {
                    @Override
                    public void onComplete(QueueHandle handle, Throwable e) {
                        // If the queued future failed or carried null, there is no handle to
                        // release.
                        if (handle != null) {
                            handle.release();
                        }
                    }
                }, DIRECT);
            }
        }, DIRECT);
    }
}
