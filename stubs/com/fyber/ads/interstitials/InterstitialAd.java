// Stand-in for the Fyber SDK: a filled interstitial; shows once (shown, clicked, closed), a second start is an error.
package com.fyber.ads.interstitials;

import android.app.Activity;

import com.fyber.ads.Ad;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean started;

    public InterstitialAd withListener(InterstitialAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void start(Activity activity) {
        if (started) {
            listener.onAdError(this, "ad was already shown");
            return;
        }
        started = true;
        listener.onAdShown(this);
        listener.onAdClicked(this);
        listener.onAdClosed(this, InterstitialAdCloseReason.USER_CLOSED_AD);
    }
}
