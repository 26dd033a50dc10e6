/*
 * Static helpers: version comparison, reflective lookups that tolerate absent classes, and Android
 * screen and build checks. Each helper that reads app or screen state takes a Context.
 */
package com.heyzap.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

public final class Utils {

    private Utils() {
    }

    public static boolean classExists(String className) {
        try {
            // Class.forName also initialises the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Compares dotted versions numerically, part by part; a missing part counts as 0. */
    public static boolean isVersionAtLeast(String version, String minimum) {
        String[] have = version.split("\\.");
        String[] need = minimum.split("\\.");
        // Loops to the longer length, so "1.2" against "1.2.0" compares 1, 2, then 0 with 0, and
        // counts as at least.
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int a = i < have.length ? leadingNumber(have[i]) : 0;
            int b = i < need.length ? leadingNumber(need[i]) : 0;
            // The first differing part decides: "1.10" against "1.9" gives 10 > 9, so true.
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // Reads only leading digits, so "3beta" is 3 and a part with none, such as "rc", is 0; a
        // digit run too long for an int throws NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /** The advertising id from Google Play services when they are present, else null. */
    public static String getAdvertisingId(Context context) {
        try {
            // Looked up by reflection so nothing here links against that library; any Throwable,
            // whether an absent class or an error inside the call, gives null.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int pxToDp(Context context, int px) {
        // Divides by the screen density, rounding to nearest: 300 px at density 2.0 is 150 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout; large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
