/*
 * Wraps one network's settings for lookup. getValue returns null for an absent key, and
 * isBiddingEnabled checks membership in the bidding set, which must be non-null; the example
 * passes an empty set when a network has none.
 */
package com.heyzap.mediation.adapter;

import java.util.Map;
import java.util.Set;

/** A network's configuration values, and the placements that take part in bidding. */
public class AdapterConfiguration {
    private final Map<String, String> values;
    private final Set<String> biddingPlacements;

    public AdapterConfiguration(Map<String, String> values, Set<String> biddingPlacements) {
        this.values = values;
        this.biddingPlacements = biddingPlacements;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public boolean isBiddingEnabled(String placement) {
        return biddingPlacements.contains(placement);
    }
}
