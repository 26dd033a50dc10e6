// Stand-in for the Fyber SDK: the ad formats a request can be for.
package com.fyber.ads;

public enum AdFormat {
    INTERSTITIAL,
    REWARDED_VIDEO,
    OFFER_WALL
}
