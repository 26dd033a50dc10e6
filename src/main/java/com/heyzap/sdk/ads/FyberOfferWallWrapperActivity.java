/*
 * Wraps a Fyber SDK activity. On create it launches the SDK activity for a result with this
 * activity's extras, then reports onShow, or onFailedToShow if the launch throws; on any result it
 * reports onHide and finishes. Subclasses swap the target activity and listener through the two
 * protected getters.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.ads.ofw.OfferWallActivity;

/**
 * Starts Fyber's offer wall activity with the extras this activity received and reports show and
 * hide to the status listener.
 */
public class FyberOfferWallWrapperActivity extends Activity {
    public interface StatusListener {
        void onShow();

        void onHide();

        void onFailedToShow();
    }

    private static final int REQUEST_CODE = 1;

    /**
     * Static and shared by every instance, so it must be set before this activity starts, and it
     * outlives the activity.
     */
    private static StatusListener statusListener;

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    protected Class<? extends Activity> getSdkActivity() {
        return OfferWallActivity.class;
    }

    protected StatusListener getStatusListener() {
        return statusListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, getSdkActivity());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (RuntimeException e) {
            // Also catches ActivityNotFoundException.
            getStatusListener().onFailedToShow();
            // Finishes without reporting onShow, so the listener gets either onFailedToShow or
            // onShow for a launch, not both.
            finish();
            return;
        }
        // Reported as soon as the launch call returns, not when the SDK screen appears.
        getStatusListener().onShow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, whatever its code, counts as the SDK activity closing.
        getStatusListener().onHide();
        finish();
    }
}
