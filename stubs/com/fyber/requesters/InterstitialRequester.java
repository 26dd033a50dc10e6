// Stand-in for the Fyber SDK: requests an interstitial; fills with a new InterstitialAd through the AdRequestCallback.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAd;

public class InterstitialRequester {
    private final RequestCallback callback;
    private AdRequestCallback adCallback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    public InterstitialRequester withCallback(AdRequestCallback adCallback) {
        this.adCallback = adCallback;
        return this;
    }

    /**
     * Answers at once inside request(), from Fyber.fill alone, unlike the Fyber SDK, which answers
     * after a network request.
     */
    public void request(Context context) {
        if (adCallback == null) {
            callback.onRequestError(RequestError.MISSING_AD_CALLBACK);
        } else if (!Fyber.fill) {
            adCallback.onAdNotAvailable(AdFormat.INTERSTITIAL);
        } else {
            adCallback.onAdAvailable(new InterstitialAd());
        }
    }
}
