/*
 * Writes each PMN event as one debug log line; the named report methods only fix the event text
 * and pass the rest through.
 */
package com.heyzap.mediation.exchange;

import com.heyzap.internal.Logger;
import com.heyzap.sdk.ads.PMNAd;

/** Reports what happens to a PMN ad, with its PMN id and placement. */
public final class PmnReporter {

    private PmnReporter() {
    }

    public static void report(String event, PMNAd ad, String placement, String detail) {
        // For example, event fetch failed, an ad with pmnId tapjoy, placement p and detail timeout
        // log as PMN fetch failed: tapjoy placement p - timeout; a null detail drops the dash
        // part. ad must not be null, as its pmnId is read.
        Logger.debug("PMN " + event + ": " + ad.pmnId + " placement " + placement + (detail == null ? "" : " - " + detail));
    }

    public static void reportFetchRequested(PMNAd ad, String placement) {
        report("fetch requested", ad, placement, null);
    }

    public static void reportFetchSucceeded(PMNAd ad, String placement) {
        report("fetch succeeded", ad, placement, null);
    }

    public static void reportFetchFailed(PMNAd ad, String placement, String error) {
        report("fetch failed", ad, placement, error);
    }

    public static void reportImpression(PMNAd ad, String placement) {
        report("impression", ad, placement, null);
    }

    public static void reportShowRequested(PMNAd ad, String placement) {
        report("show requested", ad, placement, null);
    }

    public static void reportShowFailed(PMNAd ad, String placement, String error) {
        report("show failed", ad, placement, error);
    }
}
