/*
 * Adds programmatic bidding to a network adapter. The exchange offers a response through
 * acceptsResponse, which stores it by creative type only when the subclass supports programmatic
 * ads, leaving it in pendingResponses for the subclass to use. Subclasses also supply the bid
 * info, placement names and fill checks.
 */
package com.heyzap.mediation.pmn;

import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.exchange.PmnReporter;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A network that bids in the exchange and fills the programmatic ads the exchange hands it. */
public abstract class PmnAdapter extends NetworkAdapter {

    /**
     * Holds one response per creative type; accepting a second one for the same type replaces the
     * first.
     */
    protected final Map<Constants.CreativeType, ExchangeAdResponseProgrammatic> pendingResponses =
            new ConcurrentHashMap<Constants.CreativeType, ExchangeAdResponseProgrammatic>();

    public abstract PmnInfo getInfo(Constants.CreativeType creativeType);

    public abstract String getPlacementName(Constants.CreativeType creativeType);

    public abstract boolean hasPmnFill(FetchRequest request);

    protected abstract boolean isProgrammaticSupported();

    protected abstract void onReset();

    /** Keeps the response for the next fetch of that creative type when programmatic is supported. */
    public boolean acceptsResponse(Constants.CreativeType creativeType, ExchangeAdResponseProgrammatic response) {
        if (!isProgrammaticSupported()) {
            // A refused response is not stored, and the false return tells the caller this adapter
            // did not take it.
            return false;
        }
        pendingResponses.put(creativeType, response);
        return true;
    }

    public void load() {
        // Passes null options; start does not read them, and calls after the first do nothing.
        start(null);
    }

    public Double getPriority(FetchRequest request) {
        return 0.0;
    }

    protected boolean isNonPmnAd(CachedAd ad) {
        return true;
    }

    protected void reportPmnImpression(ExchangeAdResponseProgrammatic response) {
        PmnReporter.report("exchange impression", response.getContent(), getName(), null);
    }

    protected void onPmnAdShown(PMNAd ad, String placement) {
        PmnReporter.report("shown", ad, placement, null);
    }
}
