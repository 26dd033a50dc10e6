// Stand-in for the Tapjoy SDK: a named placement that requests content (per Tapjoy.fill) and shows it once.
package com.tapjoy;

import java.util.HashMap;

public class TJPlacement {
    public HashMap<String, String> auctionData;

    private final String name;
    private final TJPlacementListener listener;
    public String mediationName;
    public String adapterVersion;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    /**
     * Answers before return, whereas Tapjoy requests content over the network and calls back
     * later.
     */
    public void requestContent() {
        contentAvailable = false;
        if (!Tapjoy.isConnected() || name == null || name.length() == 0) {
            if (listener != null) {
                listener.onRequestFailure(this, new TJError(!Tapjoy.isConnected() ? "Tapjoy is not connected" : "No placement name"));
            }
            return;
        }
        contentAvailable = Tapjoy.fill;
        if (listener != null) {
            listener.onRequestSuccess(this);
            if (contentAvailable) {
                listener.onContentReady(this);
            }
        }
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /**
     * Show, video start and end, and dismiss all fire at once, whereas Tapjoy dismisses only when
     * the user closes the content.
     */
    public void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        if (listener != null) {
            listener.onContentShow(this);
        }
        TJVideoListener video = Tapjoy.videoListener;
        if (video != null) {
            video.onVideoStart();
            video.onVideoComplete();
        }
        if (listener != null) {
            listener.onContentDismiss(this);
        }
    }
}
