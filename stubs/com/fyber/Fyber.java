// Stand-in for the Fyber SDK: entry point; start() only accepts settings, `fill` switches ad fill off.
package com.fyber;

import android.content.Context;

public class Fyber {
    public static final String RELEASE_VERSION_STRING = "8.22.0";

    // Set only by tests: false makes ad requests answer "not available" and currency requests a request error.
    public static boolean fill = true;

    private Fyber() {
    }

    public static Fyber with(String appId, Context context) {
        return new Fyber();
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Fyber start() {
        return this;
    }

    // The stand-in never shows its own notifications, so these settings have no effect.
    public Fyber notifyUserOnCompletion(boolean notify) {
        return this;
    }

    public Fyber notifyUserOnReward(boolean notify) {
        return this;
    }
}
