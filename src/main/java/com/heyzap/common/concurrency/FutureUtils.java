package com.heyzap.common.concurrency;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class FutureUtils {

    private FutureUtils() {
    }

    /** Fails the future itself with a TimeoutException when it is not done in time, and returns it. */
    public static <T> SettableFuture<T> withTimeout(final SettableFuture<T> future, ScheduledExecutorService executor, long timeout, TimeUnit unit) {
        // The scheduled task is never cancelled; once the future is done, its setException returns
        // false and changes nothing.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                future.setException(new TimeoutException("timed out"));
            }
        }, timeout, unit);
        return future;
    }

    /** Completes with null once every future of the list is done. */
    public static SettableFuture<Void> allOf(List<? extends SettableFuture<?>> futures, Executor executor) {
        final SettableFuture<Void> all = SettableFuture.create();
        final AtomicInteger remaining = new AtomicInteger(futures.size());
        // An empty list has no listener to count down, so the result completes here at once.
        if (futures.isEmpty()) {
            all.set(null);
        }
        for (SettableFuture<?> future : futures) {
            future.addListener(new Runnable() {
                @Override
                public void run() {
                    // A failed future counts as done too, so all never fails and always waits for
                    // every future.
                    if (remaining.decrementAndGet() == 0) {
                        all.set(null);
                    }
                }
            }, executor);
        }
        return all;
    }

    /** Copies the value or failure of from into to. */
    public static <T> void forward(SettableFuture<T> from, final SettableFuture<T> to, Executor executor) {
        // If to is already done, set and setException leave it as it was.
        from.addListener(new SettableFuture.Listener<T>() {
            @Override
            public void onComplete(T result, Throwable e) {
                if (e != null) {
                    to.setException(e);
                } else {
                    to.set(result);
                }
            }
        }, executor);
    }

    /** Returns handle; releasing it releases the queued handle once that arrives. */
    public static QueueHandle link(SettableFuture<QueueHandle> queued, QueueHandle handle) {
        // Once handle is released, the handle queued delivers is released as soon as it arrives; a
        // failed queued releases nothing.
        handle.onRelease(queued);
        return handle;
    }
}
