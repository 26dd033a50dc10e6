/*
 * Describes an impression by ad unit and an optional network, which is null when the one-argument
 * constructor is used. forAdUnit returns a new instance with another ad unit and the same network,
 * leaving this one unchanged.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants.AdUnit;

public class MediationAdImpressionData {
    public final AdUnit adUnit;
    public final String network;

    public MediationAdImpressionData(AdUnit adUnit) {
        this(adUnit, null);
    }

    public MediationAdImpressionData(AdUnit adUnit, String network) {
        this.adUnit = adUnit;
        this.network = network;
    }

    public MediationAdImpressionData forAdUnit(AdUnit adUnit) {
        return new MediationAdImpressionData(adUnit, network);
    }
}
