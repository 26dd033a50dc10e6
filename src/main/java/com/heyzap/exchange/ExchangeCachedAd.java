package com.heyzap.exchange;

import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;

/** An ad the exchange fetched, holding its programmatic response. */
public abstract class ExchangeCachedAd implements NetworkAdapter.CachedAd {
    /**
     * Set once at construction and kept by reference, not copied.
     */
    public final ExchangeAdResponseProgrammatic response;

    protected ExchangeCachedAd(ExchangeAdResponseProgrammatic response) {
        this.response = response;
    }
}
