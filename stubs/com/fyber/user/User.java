// Stand-in for the Fyber SDK: stores the user's GDPR consent.
package com.fyber.user;

import android.content.Context;

public class User {
    private static Boolean gdprConsent;

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }

    public static Boolean getGdprConsent() {
        return gdprConsent;
    }
}
