// Stand-in for the HyprMX SDK: keeps consent, initializes (completion posted to the main looper), hands out placements.
package com.hyprmx.android.sdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.placement.Placement;

import java.util.HashMap;
import java.util.Map;

public enum HyprMX {
    INSTANCE;

    // Test switch: false makes every loadAd report no fill and every showAd a display error.
    public static boolean fill = true;

    public ConsentStatus consentStatus;

    private final Map<String, Placement> placements = new HashMap<String, Placement>();

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void initialize(Activity activity, String distributorId, String advertisingId,
                           ConsentStatus consentStatus,
                           final HyprMXIf.HyprMXInitializationListener listener) {
        this.consentStatus = consentStatus;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.initializationComplete();
            }
        });
    }

    public synchronized Placement getPlacement(String name) {
        Placement placement = placements.get(name);
        if (placement == null) {
            placement = new Placement();
            placements.put(name, placement);
        }
        return placement;
    }
}
