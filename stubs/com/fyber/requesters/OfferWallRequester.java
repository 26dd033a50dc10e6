// Stand-in for the Fyber SDK: requests the offer wall; fills with an Intent for OfferWallActivity carrying a request id.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.ofw.OfferWallActivity;
import com.fyber.ads.videos.RewardedVideoActivity;

import java.util.UUID;

public class OfferWallRequester {
    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    /**
     * Answers at once from Fyber.fill, unlike the Fyber SDK, which asks its server first and
     * answers later.
     */
    public void request(Context context) {
        if (!Fyber.fill) {
            callback.onAdNotAvailable(AdFormat.OFFER_WALL);
            return;
        }
        Intent intent = new Intent(context, OfferWallActivity.class);
        intent.putExtra(RewardedVideoActivity.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        callback.onAdAvailable(intent);
    }
}
