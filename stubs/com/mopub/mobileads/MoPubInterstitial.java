// Stand-in for the MoPub SDK: an interstitial that loads (or fails per MoPub.loadError), expires after four hours and shows once.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.SystemClock;

import com.mopub.common.MoPub;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean testing;
    private boolean ready;
    private boolean destroyed;
    private long loadedAt;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    /**
     * The result and its callback come before load returns, unlike MoPub, which loads over the
     * network and calls back later.
     */
    public void load() {
        if (destroyed) {
            return;
        }
        MoPubErrorCode error = adUnitId == null ? MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR : MoPub.loadError;
        InterstitialAdListener l = listener;
        if (error != null) {
            ready = false;
            if (l != null) {
                l.onInterstitialFailed(this, error);
            }
            return;
        }
        ready = true;
        loadedAt = SystemClock.elapsedRealtime();
        if (l != null) {
            l.onInterstitialLoaded(this);
        }
    }

    /** A loaded ad expires four hours after its load. */
    public boolean isReady() {
        return ready && SystemClock.elapsedRealtime() - loadedAt < 4 * 60 * 60 * 1000L;
    }

    public void show() {
        if (!isReady()) {
            return;
        }
        ready = false;
        InterstitialAdListener l = listener;
        if (l != null) {
            // A click is reported on every show, which MoPub does only when the user taps the ad.
            l.onInterstitialShown(this);
            l.onInterstitialClicked(this);
            l.onInterstitialDismissed(this);
        }
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
