/*
 * Rewarded-video variant of the offer-wall wrapper: it targets the rewarded video activity, uses
 * its own static listener, and reports complete or incomplete before the parent's hide and finish.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.videos.RewardedVideoActivity;

/**
 * Starts Fyber's rewarded video activity with the extras this activity received and reports its
 * outcome, complete or not, before the hide.
 */
public class FyberRewardedWrapperActivity extends FyberOfferWallWrapperActivity {
    public interface StatusListener extends FyberOfferWallWrapperActivity.StatusListener {
        void onComplete();

        void onIncomplete();
    }

    private static StatusListener rewardedListener;

    /**
     * Hides the parent's static setter and fills a separate field, which getStatusListener
     * returns, so show, fail and hide go to this listener too.
     */
    public static void setStatusListener(StatusListener listener) {
        rewardedListener = listener;
    }

    @Override
    protected Class<? extends Activity> getSdkActivity() {
        return RewardedVideoActivity.class;
    }

    @Override
    protected StatusListener getStatusListener() {
        return rewardedListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Complete only when the result is OK, data is present and its engagement status extra
        // equals STATUS_FINISHED; a cancel or missing data counts as incomplete.
        boolean finished = resultCode == RESULT_OK && data != null
                && RewardedVideoActivity.STATUS_FINISHED.equals(data.getStringExtra(RewardedVideoActivity.EXTRA_ENGAGEMENT_STATUS));
        if (finished) {
            rewardedListener.onComplete();
        } else {
            rewardedListener.onIncomplete();
        }
        // Called last, so onHide and finish follow the outcome.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
