// Stand-in for the Tapjoy SDK: connection, placements and global state; `fill` switches the service's answers off.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Tapjoy {
    /** Test switch: false = the service has no content and refuses connections. */
    public static boolean fill = true;
    public static String userConsent;
    public static Activity activity;
    /** The last placement handed out under each name. */
    public static final Map<String, TJPlacement> placements = new HashMap<String, TJPlacement>();

    static TJVideoListener videoListener;
    private static boolean connected;
    private static String sdkKey;
    private static boolean debugEnabled;

    public static String getVersion() {
        return "11.12.2";
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /** The service answers later, on the main thread. */
    public static void connect(Context context, final String key, Hashtable<String, Object> flags, final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only the fill switch and a non-empty key decide success, whereas Tapjoy asks its
                // service.
                connected = fill && key != null && key.length() > 0;
                sdkKey = connected ? key : null;
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        TJPlacement placement = new TJPlacement(placementName, listener);
        // Each call replaces the entry for its name, so only the newest placement per name is
        // kept, and Tapjoy itself exposes no such map.
        placements.put(placementName, placement);
        return placement;
    }

    public static String getUserToken() {
        return connected ? "token-" + sdkKey : null;
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }
}
