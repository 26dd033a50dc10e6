/*
 * Identifies a programmatic ad by its PMN id, the value PMN reports log.
 */
package com.heyzap.sdk.ads;

public class PMNAd {
    public final String pmnId;

    public PMNAd(String pmnId) {
        this.pmnId = pmnId;
    }
}
