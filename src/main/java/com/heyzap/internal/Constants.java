/*
 * Groups the enums shared across mediation: ad units, creative types, auction types and fetch
 * failure reasons. Only AdUnit has behaviour, mapping each unit to the creative types it accepts.
 */
package com.heyzap.internal;

import java.util.EnumSet;

public final class Constants {

    private Constants() {
    }

    public enum AdUnit {
        INTERSTITIAL, INCENTIVIZED, BANNER, OFFERWALL;

        /** The creative types this ad unit shows; an interstitial lists STATIC before VIDEO. */
        public EnumSet<CreativeType> creativeTypes() {
            // Returns a new EnumSet on each call, so callers may change it; EnumSet iterates in
            // declaration order, which is why STATIC comes before VIDEO.
            switch (this) {
                case INTERSTITIAL:
                    return EnumSet.of(CreativeType.STATIC, CreativeType.VIDEO);
                case INCENTIVIZED:
                    return EnumSet.of(CreativeType.INCENTIVIZED);
                case BANNER:
                    return EnumSet.of(CreativeType.BANNER);
                // Only OFFERWALL reaches the default.
                default:
                    return EnumSet.of(CreativeType.OFFERWALL);
            }
        }
    }

    public enum CreativeType {
        UNKNOWN, STATIC, VIDEO, INCENTIVIZED, BANNER, OFFERWALL
    }

    public enum AuctionType {
        MONETIZATION, CROSS_PROMO
    }

    public enum FetchFailureReason {
        UNKNOWN, NO_FILL, INTERNAL, CONFIGURATION_ERROR, NETWORK_ERROR, BAD_CREDENTIALS, TIMEOUT, REMOTE_ERROR
    }
}
