/*
 * Supplies a waterfall asynchronously, as a future the caller waits on or listens to.
 */
package com.heyzap.mediation.waterfall;

import com.heyzap.common.concurrency.SettableFuture;

public interface WaterfallSource {
    SettableFuture<Waterfall> fetchWaterfall();
}
