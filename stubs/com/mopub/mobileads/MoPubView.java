// Stand-in for the MoPub SDK: a banner view that loads (or fails per MoPub.loadError) and reports taps as clicks.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener listener;
    private boolean testing;
    private boolean loaded;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
        // Here any tap on a loaded view is reported as an ad click.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerAdListener l = listener;
                if (loaded && l != null) {
                    l.onBannerClicked(MoPubView.this);
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    /**
     * The outcome arrives before return, unlike MoPub, which loads over the network and calls back
     * later.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        MoPubErrorCode error = adUnitId == null ? MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR : MoPub.loadError;
        loaded = error == null;
        BannerAdListener l = listener;
        if (l == null) {
            return;
        }
        if (error != null) {
            l.onBannerFailed(this, error);
        } else {
            l.onBannerLoaded(this);
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        removeAllViews();
    }
}
