/*
 * Backs the lifecycle and queue futures. complete() records the first value or failure under the
 * lock, then opens a latch that get() waits on and runs the listeners queued until then. Each
 * listener is wrapped so it is handed to its own executor, and one added after completion is
 * dispatched right away from the caller.
 */
package com.heyzap.common.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once, by set or setException; listeners run on their executor when it
 * completes, or at once when it already has.
 */
public class SettableFuture<T> implements Future<T> {

    public interface Listener<T> {
        void onComplete(T result, Throwable e);
    }

    /**
     * Counted down once, on the only successful completion, to wake blocked get() calls.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> listeners = new ArrayList<Runnable>();
    private boolean completed = false;
    private T value;
    private Throwable failure;

    public static <T> SettableFuture<T> create() {
        return new SettableFuture<T>();
    }

    public boolean set(T value) {
        return complete(value, null);
    }

    public boolean setException(Throwable throwable) {
        return complete(null, throwable);
    }

    private boolean complete(T value, Throwable throwable) {
        List<Runnable> toRun;
        synchronized (this) {
            // Only the first set or setException wins; a later one, such as a timeout after
            // success, returns false and changes nothing.
            if (completed) {
                return false;
            }
            completed = true;
            this.value = value;
            this.failure = throwable;
            toRun = new ArrayList<Runnable>(listeners);
            listeners.clear();
        }
        // Waiters are released before listeners run, and listeners run outside the lock, so one
        // that calls back into this future cannot deadlock on it.
        done.countDown();
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    public void addListener(final Runnable listener, final Executor executor) {
        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                executor.execute(listener);
            }
        };
        // The check and the add share the lock with complete(), so a listener is either queued
        // before completion or sees completed and is dispatched below, never lost between the two.
        synchronized (this) {
            if (!completed) {
                listeners.add(dispatch);
                return;
            }
        }
        dispatch.run();
    }

    public void addListener(final Listener<T> listener, Executor executor) {
        addListener(new Runnable() {
            @Override
            public void run() {
                // Reads value and failure only after completion, since the wrapper runs no
                // earlier; a failure gives a null result together with the throwable.
                listener.onComplete(value, failure);
            }
        }, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is not supported: cancel always returns false and isCancelled is always
        // false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return completed;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return result();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Times out on the latch, so a future that is never completed throws TimeoutException
        // instead of blocking.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private synchronized T result() throws ExecutionException {
        // A failure passed to setException is rethrown wrapped in ExecutionException; a null value
        // is returned as null.
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return value;
    }
}
