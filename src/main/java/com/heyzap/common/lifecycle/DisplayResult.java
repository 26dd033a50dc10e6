/*
 * Reports how showing an ad went. The success constructors leave errorMessage and reason null, and
 * the failure ones leave impressionData null. SHOWN and NOT_READY are shared instances, and
 * bannerWrapper is the one field that can be set after construction.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.common.banner.BannerWrapper;
import com.heyzap.internal.Constants.FetchFailureReason;

public class DisplayResult {
    public static final DisplayResult SHOWN = new DisplayResult();
    public static final DisplayResult NOT_READY = new DisplayResult("Ad not ready");

    public final boolean success;
    public final String errorMessage;
    public final FetchFailureReason reason;
    public final MediationAdImpressionData impressionData;
    public BannerWrapper bannerWrapper;

    public DisplayResult() {
        // The cast selects the impression-data constructor over the String one, which a bare null
        // would make ambiguous.
        this((MediationAdImpressionData) null);
    }

    public DisplayResult(MediationAdImpressionData impressionData) {
        this.success = true;
        this.errorMessage = null;
        this.reason = null;
        this.impressionData = impressionData;
    }

    public DisplayResult(String errorMessage) {
        // A failure built without a reason is marked UNKNOWN.
        this(errorMessage, FetchFailureReason.UNKNOWN);
    }

    public DisplayResult(String errorMessage, FetchFailureReason reason) {
        this.success = false;
        this.errorMessage = errorMessage;
        this.reason = reason;
        this.impressionData = null;
    }

    @Override
    public String toString() {
        return success ? "shown" : "failed: " + errorMessage + " (" + reason + ")";
    }
}
