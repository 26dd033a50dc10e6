/*
 * Immutable description of one fetch's waterfall: the ordered entries, the ad-unit setting and
 * whether the exchange is enabled. Each entry names a network and creative type with its score,
 * weight and timeout.
 */
package com.heyzap.mediation.waterfall;

import com.heyzap.internal.Constants;

import java.util.List;

/** The networks to try for one request, in order, as the mediation server sends them. */
public class Waterfall {
    public final List<Entry> entries;
    public final String adUnitSetting;
    public final boolean exchangeEnabled;

    public Waterfall(List<Entry> entries, String adUnitSetting, boolean exchangeEnabled) {
        this.entries = entries;
        this.adUnitSetting = adUnitSetting;
        this.exchangeEnabled = exchangeEnabled;
    }

    public static class Entry {
        public final String id;
        public final double score;
        public final String network;
        public final Constants.CreativeType creativeType;
        public final long timeout;
        public final double weight;

        public Entry(String id, double score, String network, Constants.CreativeType creativeType, long timeoutMillis, double weight) {
            this.id = id;
            this.score = score;
            this.network = network;
            this.creativeType = creativeType;
            this.timeout = timeoutMillis;
            this.weight = weight;
        }

        public Constants.AuctionType getAuctionType() {
            // Decided by the network name's suffix: a name ending in cross_promo, such as
            // foo_cross_promo, gives CROSS_PROMO, while mopub gives MONETIZATION.
            return network.endsWith("cross_promo") ? Constants.AuctionType.CROSS_PROMO : Constants.AuctionType.MONETIZATION;
        }

        @Override
        public String toString() {
            // Leaves out timeout and weight.
            return "Entry{" + id + ", " + network + ", " + creativeType + ", score=" + score + "}";
        }
    }
}
