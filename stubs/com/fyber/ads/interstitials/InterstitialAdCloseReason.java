// Stand-in for the Fyber SDK: why an interstitial closed.
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
    USER_CLOSED_AD
}
