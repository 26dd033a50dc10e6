// Stand-in for the Fyber SDK: "plays" the rewarded video in its extras, credits coins, finishes with the engagement status.
package com.fyber.ads.videos;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class RewardedVideoActivity extends Activity {
    public static final String EXTRA_REQUEST_ID = "com.fyber.REQUEST_ID";
    public static final String EXTRA_ENGAGEMENT_STATUS = "com.fyber.ENGAGEMENT_STATUS";
    public static final String STATUS_FINISHED = "finished";
    public static final String STATUS_ABORTED = "aborted";

    private static final int COINS_PER_VIDEO = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a request id there is no video to play, so the engagement is aborted.
        String status = STATUS_ABORTED;
        if (getIntent().getStringExtra(EXTRA_REQUEST_ID) != null) {
            SharedPreferences ledger = getSharedPreferences("fyber_currency", MODE_PRIVATE);
            ledger.edit().putInt("unclaimed", ledger.getInt("unclaimed", 0) + COINS_PER_VIDEO).commit();
            status = STATUS_FINISHED;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ENGAGEMENT_STATUS, status));
        finish();
    }
}
