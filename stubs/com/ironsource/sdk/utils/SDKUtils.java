// Stand-in for the IronSource SDK: reports the SDK version.
package com.ironsource.sdk.utils;

public class SDKUtils {

    public static String getSDKVersion() {
        return "6.7.9";
    }
}
