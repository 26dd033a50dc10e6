// Stand-in for the IronSource SDK: init loads a rewarded video, interstitials load on demand (per loadError), shows run the callbacks.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL
    }

    // Test switch: 0 lets rewarded videos and interstitials load; an error code (509: no fill) fails them with it.
    public static int loadError = 0;

    public static Boolean consent;

    public static RewardedVideoListener rewardedVideoListener;
    public static InterstitialListener interstitialListener;

    private static boolean initialized;
    private static boolean rewardedVideoAvailable;
    private static boolean interstitialReady;

    /**
     * Does nothing here, unlike IronSource, which uses this call to follow the activity lifecycle.
     */
    public static void onResume(Activity activity) {
    }

    public static void setMediationType(String mediationType) {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialized = true;
        for (AD_UNIT adUnit : adUnits) {
            if (adUnit == AD_UNIT.REWARDED_VIDEO) {
                // Availability is set before init returns, whereas IronSource loads the video over
                // the network and reports availability later.
                setRewardedVideoAvailable(loadError == 0);
            }
        }
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        RewardedVideoListener listener = rewardedVideoListener;
        if (!rewardedVideoAvailable) {
            if (listener != null) {
                listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
            }
            return;
        }
        setRewardedVideoAvailable(false);
        if (listener != null) {
            // Every display callback, the reward included, fires in one go before this returns,
            // whereas IronSource spreads them over the playback as the user watches.
            Placement placement = new Placement();
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(placement);
            listener.onRewardedVideoAdClosed();
        }
        // The next video is loaded as soon as this one is closed.
        setRewardedVideoAvailable(loadError == 0);
    }

    public static void loadInterstitial() {
        InterstitialListener listener = interstitialListener;
        if (!initialized) {
            if (listener != null) {
                listener.onInterstitialAdLoadFailed(new IronSourceError(510, "Load failed: init not called"));
            }
            return;
        }
        // The interstitial loads at once here, with its callback before return, unlike
        // IronSource's load over the network.
        interstitialReady = loadError == 0;
        if (listener == null) {
            return;
        }
        if (interstitialReady) {
            listener.onInterstitialAdReady();
        } else {
            listener.onInterstitialAdLoadFailed(new IronSourceError(loadError, loadError == 509 ? "No fill" : "Load failed"));
        }
    }

    public static void showInterstitial(String placementName) {
        InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            if (listener != null) {
                listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
            }
            return;
        }
        interstitialReady = false;
        if (listener != null) {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClicked();
            listener.onInterstitialAdClosed();
        }
    }

    private static void setRewardedVideoAvailable(boolean available) {
        if (rewardedVideoAvailable == available) {
            return;
        }
        rewardedVideoAvailable = available;
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(available);
        }
    }
}
