/*
 * Immutable record of one bid: the network, creative type, app key, placement and token sent in an
 * exchange request. toString prints every field, token included, for logs.
 */
package com.heyzap.mediation.pmn;

import com.heyzap.internal.Constants;

/** What a PMN network bids with in an exchange request. */
public class PmnInfo {
    public final String network;
    public final Constants.CreativeType creativeType;
    public final String appKey;
    public final String placement;
    public final String token;

    public PmnInfo(String network, Constants.CreativeType creativeType, String appKey, String placement, String token) {
        this.network = network;
        this.creativeType = creativeType;
        this.appKey = appKey;
        this.placement = placement;
        this.token = token;
    }

    @Override
    public String toString() {
        return "PmnInfo{" + network + ", " + creativeType + ", appKey=" + appKey + ", placement=" + placement + ", token=" + token + "}";
    }
}
