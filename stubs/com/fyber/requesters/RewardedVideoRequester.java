// Stand-in for the Fyber SDK: requests a rewarded video; fills with an Intent for RewardedVideoActivity carrying a request id.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.videos.RewardedVideoActivity;

import java.util.UUID;

public class RewardedVideoRequester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /**
     * Answers at once from Fyber.fill, unlike the Fyber SDK, which asks its server first and
     * answers later.
     */
    public void request(Context context) {
        if (!Fyber.fill) {
            callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
            return;
        }
        Intent intent = new Intent(context, RewardedVideoActivity.class);
        intent.putExtra(RewardedVideoActivity.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        callback.onAdAvailable(intent);
    }
}
