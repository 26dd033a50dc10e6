package com.heyzap.common.banner;

import android.view.View;

/** A shown banner, handed to the app, which adds getView() to its layout and destroys it. */
public interface BannerWrapper {
    /**
     * Has no members, so any implementation may be passed to setListener.
     */
    interface Listener {
    }

    boolean destroy(boolean immediate);

    int getHeight();

    int getWidth();

    boolean isRefreshable();

    void setListener(Listener listener);

    boolean isExpanded();

    View getView();
}
