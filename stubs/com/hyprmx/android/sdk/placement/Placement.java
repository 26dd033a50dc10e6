// Stand-in for the HyprMX SDK: one placement that loads an ad and shows it once (both per HyprMX.fill).
package com.hyprmx.android.sdk.placement;

import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;

public class Placement {

    private PlacementListener listener;
    private boolean adLoaded;

    public void setPlacementListener(PlacementListener listener) {
        this.listener = listener;
    }

    /**
     * Fills at once from HyprMX.fill and calls the listener synchronously; the HyprMX SDK loads
     * over the network and reports later.
     */
    public void loadAd() {
        adLoaded = HyprMX.fill;
        if (listener == null) {
            return;
        }
        if (adLoaded) {
            listener.onAdAvailable(this);
        } else {
            listener.onAdNotAvailable(this);
        }
    }

    public boolean isAdAvailable() {
        return adLoaded;
    }

    public void showAd() {
        if (!adLoaded || !HyprMX.fill) {
            if (listener != null) {
                listener.onAdDisplayError(this, HyprMXErrors.NO_AD_LOADED);
            }
            return;
        }
        adLoaded = false;
        if (listener == null) {
            return;
        }
        listener.onAdStarted(this);
        if (listener instanceof RewardedPlacementListener) {
            ((RewardedPlacementListener) listener).onAdRewarded(this, "coins", 1);
        }
        listener.onAdClosed(this, true);
    }
}
