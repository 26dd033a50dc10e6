/*
 * Orders work: enqueue returns a future for a handle, and that future completes only when the
 * previous handle is released. For example, after enqueuing A and then B, A's turn comes at once
 * and B's comes after A.release().
 */
package com.heyzap.common.concurrency;

import java.util.concurrent.Executor;

/** Hands out handles one at a time: each completes once every earlier handle is released. */
public class SerialQueue {

    private final Executor executor;
    private SettableFuture<Void> last;

    public SerialQueue(Executor executor) {
        this.executor = executor;
        // Starts completed so the first enqueue gets its turn without waiting.
        this.last = SettableFuture.create();
        this.last.set(null);
    }

    public synchronized SettableFuture<QueueHandle> enqueue() {
        final SettableFuture<QueueHandle> turn = SettableFuture.create();
        final QueueHandle handle = new QueueHandle();
        last.addListener(new Runnable() {
            @Override
            public void run() {
                turn.set(handle);
            }
        }, executor);
        // The next caller waits on this handle's release; synchronized keeps the read and the
        // replacement of last atomic across threads.
        last = handle.released;
        return turn;
    }
}
