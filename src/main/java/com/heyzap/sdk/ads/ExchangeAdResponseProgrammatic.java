package com.heyzap.sdk.ads;

import com.heyzap.common.lifecycle.MediationAdImpressionData;

/** An exchange answer that hands the ad to a PMN network, with that network's markup. */
public class ExchangeAdResponseProgrammatic {
    private final PMNAd content;
    private final String adMarkup;
    private final MediationAdImpressionData adImpressionData;

    /**
     * All three values are kept as given, and none is checked for null.
     */
    public ExchangeAdResponseProgrammatic(PMNAd content, String adMarkup, MediationAdImpressionData adImpressionData) {
        this.content = content;
        this.adMarkup = adMarkup;
        this.adImpressionData = adImpressionData;
    }

    public PMNAd getContent() {
        return content;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public MediationAdImpressionData getAdImpressionData() {
        return adImpressionData;
    }
}
