package com.heyzap.common.lifecycle;

import com.heyzap.common.concurrency.SettableFuture;

/** The outcomes of one shown ad, each completed by the network's callbacks. */
public class AdDisplay {
    /**
     * Each future starts incomplete and completes at most once, so only the first report of each
     * event counts.
     */
    public final SettableFuture<DisplayResult> displayEventFuture = SettableFuture.create();
    public final SettableFuture<Boolean> clickEventFuture = SettableFuture.create();
    public final SettableFuture<Boolean> closeFuture = SettableFuture.create();
    public final SettableFuture<Boolean> finishedFuture = SettableFuture.create();
    public final SettableFuture<Boolean> incentiveResultFuture = SettableFuture.create();
    // passed by the adapters that create it; nothing reads it
    public final boolean flag;
    public final MediationAdImpressionData impressionData;
    /**
     * timeoutSeconds and statusCode start at 0 until set.
     */
    public int timeoutSeconds;
    public int statusCode;

    public AdDisplay(MediationAdImpressionData impressionData) {
        this(false, impressionData);
    }

    public AdDisplay(boolean flag, MediationAdImpressionData impressionData) {
        this.flag = flag;
        this.impressionData = impressionData;
    }
}
