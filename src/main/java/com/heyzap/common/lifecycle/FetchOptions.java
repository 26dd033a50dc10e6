/*
 * Carries the fetch parameters for one adapter. A Builder fixes network, creative type and auction
 * type and collects tags, ad units and the isFetch flag, and build() copies them into final
 * fields. Only winnerNetwork and winnerScore stay writable afterwards.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;
import com.heyzap.mediation.pmn.PmnInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What one adapter is asked to fetch. */
public class FetchOptions {
    public final String network;
    public final Constants.CreativeType creativeType;
    public final Constants.AuctionType auctionType;
    public final Set<String> tags;
    public final boolean isFetch;
    public final Set<Constants.AdUnit> adUnits;
    public final List<PmnInfo> pmnInfos;
    public String winnerNetwork;
    public double winnerScore;

    /**
     * Takes the builder's tag set, ad-unit set and info list by reference, so changes made to
     * those collections after build() show through.
     */
    private FetchOptions(Builder builder) {
        this.network = builder.network;
        this.creativeType = builder.creativeType;
        this.auctionType = builder.auctionType;
        this.tags = builder.tags;
        this.isFetch = builder.isFetch;
        this.adUnits = builder.adUnits;
        this.pmnInfos = builder.pmnInfos;
        // winnerScore is not taken from the builder, which has no such field; it starts at 0.0 and
        // is assigned on the built object.
        this.winnerNetwork = builder.winnerNetwork;
    }

    public static Builder builder(String network, Constants.CreativeType creativeType, Constants.AuctionType auctionType) {
        return new Builder(network, creativeType, auctionType);
    }

    @Override
    public String toString() {
        return "FetchOptions{" + network + ", " + creativeType + ", " + auctionType + ", tags=" + tags + ", adUnits=" + adUnits
                + ", pmnInfos=" + pmnInfos + ", winner=" + winnerNetwork + ", score=" + winnerScore + "}";
    }

    public static class Builder {
        private final String network;
        private final Constants.CreativeType creativeType;
        private final Constants.AuctionType auctionType;
        private String winnerNetwork;
        /**
         * Starts as an empty list, so pmnInfos is non-null unless setWinnerInfo passes null.
         */
        private List<PmnInfo> pmnInfos = new ArrayList<PmnInfo>();
        public Set<String> tags = new LinkedHashSet<String>();
        public boolean isFetch;
        /**
         * Public and mutable, like tags and isFetch, so these are filled in directly rather than
         * through setters.
         */
        public Set<Constants.AdUnit> adUnits = EnumSet.noneOf(Constants.AdUnit.class);

        /**
         * Package-private: code outside this package gets a Builder through FetchOptions.builder.
         */
        Builder(String network, Constants.CreativeType creativeType, Constants.AuctionType auctionType) {
            this.network = network;
            this.creativeType = creativeType;
            this.auctionType = auctionType;
        }

        /**
         * Replaces the info list rather than adding to it, and returns this for chaining.
         */
        public Builder setWinnerInfo(String winner, List<PmnInfo> pmnInfos) {
            this.winnerNetwork = winner;
            this.pmnInfos = pmnInfos;
            return this;
        }

        public FetchOptions build() {
            return new FetchOptions(this);
        }
    }
}
