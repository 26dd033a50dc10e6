// Stand-in for the MoPub SDK: rewarded videos per ad unit id, loaded (or failed per MoPub.loadError) and played once.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static boolean initialized;
    private static MoPubRewardedVideoListener listener;
    private static final Set<String> loaded = new HashSet<String>();

    public static void initializeRewardedVideo(Activity activity, MediationSettings... settings) {
        initialized = true;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        MoPubRewardedVideos.listener = listener;
    }

    /**
     * The settings are ignored and the result arrives before return, unlike MoPub's load over the
     * network.
     */
    public static void loadRewardedVideo(String adUnitId, MediationSettings... settings) {
        MoPubErrorCode error;
        if (!initialized) {
            error = MoPubErrorCode.INTERNAL_ERROR;
        } else if (adUnitId == null) {
            error = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else {
            error = MoPub.loadError;
        }
        MoPubRewardedVideoListener l = listener;
        if (error != null) {
            if (l != null) {
                l.onRewardedVideoLoadFailure(adUnitId, error);
            }
            return;
        }
        loaded.add(adUnitId);
        if (l != null) {
            l.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        MoPubRewardedVideoListener l = listener;
        if (!loaded.remove(adUnitId)) {
            if (l != null) {
                l.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            }
            return;
        }
        if (l != null) {
            l.onRewardedVideoStarted(adUnitId);
            // Every play ends in a successful reward, whereas MoPub grants one only for a finished
            // video.
            l.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
            l.onRewardedVideoClosed(adUnitId);
        }
    }
}
