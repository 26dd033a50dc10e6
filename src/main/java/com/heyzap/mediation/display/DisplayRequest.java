package com.heyzap.mediation.display;

import android.app.Activity;

import com.heyzap.mediation.MediationPlacement;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.OfferWall;

/** The app's request to show an ad of a placement from an Activity. */
public class DisplayRequest {
    public final Activity activity;
    public final MediationPlacement placement;
    /**
     * Optional options for banner and offer-wall shows, set after construction. Both stay null
     * unless the caller assigns them.
     */
    public HeyzapAds.BannerOptions bannerOptions;
    public OfferWall.OfferWallOptions offerWallOptions;

    public DisplayRequest(Activity activity, MediationPlacement placement) {
        this.activity = activity;
        this.placement = placement;
    }
}
