/*
 * Names the ad unit a display request is for; the example passes INTERSTITIAL.
 */
package com.heyzap.mediation;

import com.heyzap.internal.Constants;

public class MediationPlacement {
    public final Constants.AdUnit adUnit;

    public MediationPlacement(Constants.AdUnit adUnit) {
        this.adUnit = adUnit;
    }
}
