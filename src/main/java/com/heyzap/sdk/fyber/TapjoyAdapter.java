/*
 * Connects the Tapjoy SDK to the mediation layer as an adapter that can also serve programmatic
 * (PMN) responses. onInit reads the SDK key and placement names from configuration and starts an
 * asynchronous connect, and ConnectListener later completes startStatus. fetchAd takes any pending
 * programmatic response for the creative type, builds a TJPlacement with auction data taken from
 * that response's markup, and requests content. A listener created per fetch then completes the
 * returned future with a TapjoyAd or a failure, and reports each stage for programmatic ads. A
 * cached TapjoyAd shows its placement on the executor and hands back the AdDisplay tracker, which
 * the same listener completes on show and dismiss.
 */
package com.heyzap.sdk.fyber;

import android.text.TextUtils;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.adapter.MediationAdapter;
import com.heyzap.mediation.adapter.NetworkAdapter.CachedAd;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.exchange.PmnReporter;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.PMNAd;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TapjoyAdapter extends com.heyzap.mediation.pmn.PmnAdapter {
    private static final String VERSION = "1.0";
    private String incentivizedPlacement;
    private String interstitialPlacement;
    private String sdkKey;
    private String userToken;
    /**
     * Created on the first setGdprConsent call and then holds whether the running SDK version is
     * at least 11.12.2; null means the check has not run yet.
     */
    private AtomicBoolean gdprSupported;

    /**
     * Starts with both units and is narrowed in onInit by removing any unit whose placement name
     * is empty. getConfiguredAdUnits returns this same set, while getSupportedAdUnits builds a
     * fresh set with both units on every call.
     */
    final private EnumSet<Constants.AdUnit> adUnits = EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);

    @Override
    public Boolean isSdkAvailable() {
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @Override
    public String getSdkVersion() {
        return com.tapjoy.Tapjoy.getVersion();
    }

    @Override
    public EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdUnit> getConfiguredAdUnits() {
        return adUnits;
    }

    @Override
    public List<String> getRequiredPermissions() {
        return Arrays.asList(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        );
    }

    @Override
    public List<String> getRequiredActivities() {
        return Arrays.asList(
            "com.tapjoy.TJAdUnitActivity",
            "com.tapjoy.mraid.view.ActionHandler",
            "com.tapjoy.mraid.view.Browser",
            "com.tapjoy.TJContentActivity"
        );
    }

    @Override
    public void setGdprConsent(int gdprStatus) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s", com.tapjoy.Tapjoy.getVersion(), gdprStatus));

        // The version check runs only once; later calls reuse the cached result.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            // GDPR support was added in v11.12.2
            gdprSupported.set(com.heyzap.internal.Utils.isVersionAtLeast(com.tapjoy.Tapjoy.getVersion(), "11.12.2"));
        }

        if (gdprSupported.get()) {
            // Call only if there is any consent value, -1 indicates nothing
            if (gdprStatus != -1) {
                // The status goes to the SDK as its decimal string, so 1 becomes "1".
                com.tapjoy.Tapjoy.setUserConsent(Integer.toString(gdprStatus));
            }
        } else {
            Logger.warn(String.format(Locale.ENGLISH,
                    "This version of TapJoy SDK - v%s - is not supporting GDPR yet.\n" +
                            "Please update to 11.12.2+",
                    com.tapjoy.Tapjoy.getVersion()));
        }
    }


    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // Only INCENTIVIZED and STATIC map to a unit; VIDEO gets none here even though getInfo and
        // getPlacementName treat it as interstitial.
        switch (creativeType) {
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            case STATIC:
                return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            default:
                return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    @Override
    protected void onInit() throws MediationAdapter.ConfigurationError {
        // An Activity is required because the SDK is connected from its application context and is
        // handed the activity itself once the connection succeeds.
        if (this.contextReference.activity == null) {
            throw new MediationAdapter.ConfigurationError("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Tapjoy.");
        }

        this.sdkKey = this.configuration.getValue("sdk_key");

        // A null or empty key fails initialisation before any placement is read.
        if (this.sdkKey == null || this.sdkKey.equals("")) {
            throw new MediationAdapter.ConfigurationError("No SDK Key for Tapjoy");
        }

        this.incentivizedPlacement = this.configuration.getValue("incentivized_placement_name");
        this.interstitialPlacement = this.configuration.getValue("interstitial_placement_name");

        //This mediation chain does not have an incentivized ad unit
        if (this.incentivizedPlacement == null || this.incentivizedPlacement.equals("")) {
            this.adUnits.remove(Constants.AdUnit.INCENTIVIZED);
        }

        // Same rule for interstitials. For example, if only interstitial_placement_name is set,
        // adUnits ends up as {INTERSTITIAL}.
        if (this.interstitialPlacement == null || this.interstitialPlacement.equals("")) {
            this.adUnits.remove(Constants.AdUnit.INTERSTITIAL);
        }

        // With both names empty the set is empty, and the adapter refuses to start.
        if (this.adUnits.size() == 0) {
            throw new MediationAdapter.ConfigurationError("No Tapjoy Ad Units Configured!");
        }

        // The connect flags stay empty unless verbose third-party logging is on, in which case SDK
        // logging and debug mode are enabled as well.
        Hashtable<String,Object> connectFlags = new Hashtable<>();
        if (HeyzapAds.isThirdPartyVerboseLogging()) {
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            com.tapjoy.Tapjoy.setDebugEnabled(true);
        }

        // connect returns before its result is known; ConnectListener settles startStatus later,
        // which is why isInitializationAsync returns true.
        com.tapjoy.Tapjoy.connect(this.contextReference.activity.getApplicationContext(), this.sdkKey, connectFlags, new ConnectListener());
    }

    @Override
    protected SettableFuture<FetchResult> fetchAd(FetchOptions buildRequest) {
        final SettableFuture<FetchResult> adResponseCallback = SettableFuture.create();
        ExchangeAdResponseProgrammatic pmnAd = null;
        Constants.CreativeType creativeType = buildRequest.creativeType;
        // The pending programmatic response is removed before the connection check, so it is used
        // up even when this fetch fails at once. A second fetch of the same type then finds null
        // and runs as a plain, non-programmatic request.
        pmnAd = this.pendingResponses.get(creativeType);
        this.pendingResponses.remove(creativeType);

        // Without a connection the fetch fails at once and no placement is requested.
        if (!Tapjoy.isConnected()) {
            adResponseCallback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return adResponseCallback;
        }

        // Only INCENTIVIZED and STATIC lead to a placement request; any other type, VIDEO
        // included, ends in the default failure.
        switch (creativeType) {
            case INCENTIVIZED:
                // The listener holds the returned future and the programmatic response. It
                // completes the future when the SDK calls back after requestContent.
                final IncentivizedListener incentivizedTJListener = new IncentivizedListener(adResponseCallback, pmnAd);
                TJPlacement incentivizedPlacement = Tapjoy.getPlacement(this.incentivizedPlacement, incentivizedTJListener);
                incentivizedPlacement.setMediationName("heyzap");
                incentivizedPlacement.setAdapterVersion(VERSION);
                setAuctionData(incentivizedPlacement, pmnAd);

                if (pmnAd != null) {
                    PmnReporter.reportFetchRequested(pmnAd.getContent(), this.incentivizedPlacement);
                }

                // requestContent comes last, after the mediation name, adapter version and auction
                // data are set on the placement, so the request carries them.
                incentivizedPlacement.requestContent();
                break;
            case STATIC:
                final InterstitialListener interstitialListener = new InterstitialListener(adResponseCallback, pmnAd);
                TJPlacement interstitialPlacement = Tapjoy.getPlacement(this.interstitialPlacement, interstitialListener);
                interstitialPlacement.setMediationName("heyzap");
                interstitialPlacement.setAdapterVersion(VERSION);
                setAuctionData(interstitialPlacement, pmnAd);

                if (pmnAd != null) {
                    PmnReporter.reportFetchRequested(pmnAd.getContent(), this.interstitialPlacement);
                }

                interstitialPlacement.requestContent();
                break;
            default:
                // The future completes right away with a configuration failure, and no SDK call is
                // made.
                adResponseCallback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "Unsupported Creative Type")));
        }

        return adResponseCallback;
    }

    /**
     * Auction data is set only when buildAuctionData returns a map; otherwise the placement is
     * left without it.
     */
    private static void setAuctionData(TJPlacement placement, ExchangeAdResponseProgrammatic pmn) {
        HashMap<String, String> auctionData = buildAuctionData(pmn);
        if (auctionData != null) {
            placement.setAuctionData(auctionData);
        }
    }

    /**
     * Parses the ad markup as JSON and returns a map holding its "id" and "ext_data" strings. It
     * returns null when there is no response, when the markup does not parse, or when either field
     * is missing or empty, since optString yields "" for a missing key. For example,
     * {"id":"a1","ext_data":"xyz"} gives {id=a1, ext_data=xyz}, while {"id":"a1"} gives null.
     */
    private static HashMap<String, String> buildAuctionData(ExchangeAdResponseProgrammatic pmn) {
        HashMap<String, String> auctionData = null;
        if (pmn != null) {
            String pmnString = pmn.getAdMarkup();
            JSONObject j = null;
            try {
                // Any failure while parsing, including a null markup string, is swallowed and
                // leaves j null.
                j = new JSONObject(pmnString);
            } catch (Throwable t) {
            }

            if (j != null) {
                String extId = j.optString("id");
                String pmnData = j.optString("ext_data");
                if (!TextUtils.isEmpty(pmnData) && !TextUtils.isEmpty(extId)) {
                    auctionData = new HashMap<>();
                    auctionData.put("id", extId);
                    auctionData.put("ext_data", pmnData);
                }
            }
        }

        return auctionData;
    }

    @Override
    public com.heyzap.mediation.pmn.PmnInfo getInfo(Constants.CreativeType creativeType) {
        refreshUserToken();
        // Without a user token there is nothing to bid with, so no bidding info is returned.
        if (TextUtils.isEmpty(this.userToken)) {
            return null;
        }

        // VIDEO and STATIC share the interstitial placement, and bidding must be enabled in
        // configuration for that placement name.
        if (creativeType.equals(Constants.CreativeType.VIDEO) || creativeType.equals(Constants.CreativeType.STATIC)) {
            if (!this.configuration.isBiddingEnabled(this.interstitialPlacement)) {
                    return null;
            }
            return new com.heyzap.mediation.pmn.PmnInfo(this.getName(), creativeType, this.sdkKey, this.interstitialPlacement, this.userToken);
        }
        if (creativeType.equals(Constants.CreativeType.INCENTIVIZED)) {
            if (!this.configuration.isBiddingEnabled(this.incentivizedPlacement)) {
                return null;
            }
            return new com.heyzap.mediation.pmn.PmnInfo(this.getName(), creativeType, this.sdkKey, this.incentivizedPlacement, this.userToken);
        }
        // Any other creative type has no bidding info.
        return null;
    }


    /**
     * Asks the SDK for the token only while none is cached. A thrown error or a null return leaves
     * the field null, so the next call tries again; once a token is stored it is never fetched
     * again.
     */
    private void refreshUserToken() {
        if (this.userToken == null) {
            try {
                this.userToken = Tapjoy.getUserToken();
            } catch (Throwable t) {
                //do nothing
            }
        }
    }

    @Override
    public String getPlacementName(Constants.CreativeType creativeType) {
        // VIDEO and STATIC both map to the interstitial placement name, and INCENTIVIZED maps to
        // the incentivized one.
        if (creativeType.equals(Constants.CreativeType.VIDEO) || creativeType.equals(Constants.CreativeType.STATIC)) {
            return this.interstitialPlacement;
        }
        else if (creativeType.equals(Constants.CreativeType.INCENTIVIZED)) {
            return this.incentivizedPlacement;
        }
        else
            return null;
    }

    @Override
    public boolean hasPmnFill(FetchRequest tag) {
        CachedAd ad = getCachedAd(tag);

        // Only Tapjoy ads that carry a programmatic response count as programmatic fill.
        if (ad instanceof TapjoyAd) {
            return ((TapjoyAd) ad).pmnAd != null;
        }

        return false;
    }

    @Override
    public Double getPriority(FetchRequest tag) {
        CachedAd ad = getCachedAd(tag);

        if (ad instanceof TapjoyAd) {
            // A Tapjoy ad with a programmatic response gets Double.MAX_VALUE, so it outranks
            // everything else; one without gets 0. Ads of other types fall back to the superclass
            // priority.
            return ((TapjoyAd) ad).pmnAd != null ? Double.MAX_VALUE : 0;
        }

        return super.getPriority(tag);
    }

    @Override
    protected boolean isNonPmnAd(CachedAd ad) {
        // The inverse of hasPmnFill for Tapjoy ads; other ad types are left to the superclass.
        if (ad instanceof TapjoyAd) {
            return ((TapjoyAd) ad).pmnAd == null;
        }

        return super.isNonPmnAd(ad);
    }

    @Override
    protected boolean isAdReady(FetchRequest tag) {
        // Same rule as hasPmnFill: readiness requires a programmatic response.
        CachedAd ad = getCachedAd(tag);

        if (ad instanceof TapjoyAd) {
            return (((TapjoyAd) ad).pmnAd != null);
        }

        return false;
    }

    @Override
    public String getDisplayName() {
        return "Tapjoy";
    }

    @Override
    public String getName() {
        return "tapjoy";
    }

    @Override
    protected void onReset() {

    }

    @Override
    public boolean isExperimental() {
        return false;
    }

    @Override
    protected boolean isProgrammaticSupported() {
        return true;
    }

    /**
     * Matches onInit, whose connect result arrives later in ConnectListener instead of on return.
     */
    @Override
    protected boolean isInitializationAsync() {
        return true;
    }

    /**
     * One instance is made per incentivized fetch. It acts as the placement listener and, while
     * its content is on screen, as the SDK-wide video listener, so that video completion can
     * decide the reward.
     */
    private final class IncentivizedListener implements TJPlacementListener, TJVideoListener {

        private final SettableFuture<FetchResult> callback;
        private final ExchangeAdResponseProgrammatic pmnAd;
        private final com.heyzap.common.lifecycle.AdDisplay impressionTracker;
        /**
         * Set by onVideoComplete and read and cleared on dismiss; it records whether the video of
         * the current showing finished.
         */
        private boolean videoCompleted = false;

        IncentivizedListener(SettableFuture<FetchResult> callback, ExchangeAdResponseProgrammatic pmnAd) {
            this.callback = callback;
            this.pmnAd = pmnAd;
            MediationAdImpressionData impData = pmnAd == null ? new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED) : pmnAd.getAdImpressionData().forAdUnit(Constants.AdUnit.INCENTIVIZED);
            // The tracker is created at fetch time and shared with the TapjoyAd built in
            // onContentReady, so show() returns the same object this listener completes.
            this.impressionTracker = new com.heyzap.common.lifecycle.AdDisplay(false, impData);
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // The SDK-wide video listener is cleared on dismiss, so later videos do not report
            // into this fetch.
            Tapjoy.setVideoListener(null);
            MediationAdapter.trace();
            // The reward result is whether onVideoComplete ran during this showing; the flag is
            // then reset so a later showing starts from false.
            impressionTracker.incentiveResultFuture.set(videoCompleted);
            videoCompleted = false;
            // A dismissed ad is always reported as completed and closed
            MediationAdapter.trace();
            impressionTracker.finishedFuture.set(true);
            impressionTracker.closeFuture.set(true);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            MediationAdapter.trace();

            if (pmnAd != null)
                PmnReporter.reportFetchSucceeded((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.INCENTIVIZED));

            // The future completes with a TapjoyAd carrying this listener's tracker and
            // programmatic response, under the incentivized placement name.
            this.callback.set(new FetchResult(new TapjoyAd(placement, impressionTracker, pmnAd, getPlacementName(Constants.CreativeType.INCENTIVIZED))));
            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + pmnAd);
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            // The video listener is registered at show time, not at fetch, so video events are
            // tied to the ad now on screen.
            Tapjoy.setVideoListener(this);
            MediationAdapter.trace();

            // For programmatic ads the impression is reported twice: once through PmnReporter and
            // once through the adapter's reportPmnImpression.
            impressionTracker.displayEventFuture.set(DisplayResult.SHOWN);
            if (pmnAd != null) {
                PmnReporter.reportImpression((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.INCENTIVIZED));
                Logger.debug("TapjoyAdapter: reporting PMN impression");
                reportPmnImpression(pmnAd);
            }
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            // An SDK request error becomes an UNKNOWN fetch failure that carries the SDK's
            // message.
            this.callback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, error.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + pmnAd);

            if (pmnAd != null) {
                PmnReporter.reportFetchFailed((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.INCENTIVIZED), error.message);
            }
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            // A success with no content counts as no fill. When content is available nothing
            // happens here, and onContentReady completes the future.
            if (!placement.isContentAvailable()) {
                this.callback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No content available")));

                if (pmnAd != null) {
                    PmnReporter.reportFetchFailed((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.INCENTIVIZED), "No content available");
                }
            }
        }

        @Override
        public void onVideoError(int statusCode) {
            // A video error is mapped to an UNKNOWN fetch failure on the fetch future.
            this.callback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, "Video error")));
        }

        @Override
        public void onVideoStart() {
        }

        @Override
        public void onVideoComplete() {
            videoCompleted = true;
        }
    }

    /**
     * Counterpart of IncentivizedListener for STATIC fetches, with no video listening and no
     * reward result. It looks up its placement name through the VIDEO creative type, which
     * getPlacementName maps to the interstitial placement.
     */
    private final class InterstitialListener implements TJPlacementListener {

        private final SettableFuture<FetchResult> callback;
        private final ExchangeAdResponseProgrammatic pmnAd;
        private final com.heyzap.common.lifecycle.AdDisplay impressionTracker;

        InterstitialListener(SettableFuture<FetchResult> callback, ExchangeAdResponseProgrammatic pmnAd) {
            this.callback = callback;
            this.pmnAd = pmnAd;
            MediationAdImpressionData impData = pmnAd == null ? new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL) : pmnAd.getAdImpressionData().forAdUnit(Constants.AdUnit.INTERSTITIAL);
            this.impressionTracker = new com.heyzap.common.lifecycle.AdDisplay(false, impData);
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            MediationAdapter.trace();
            // A dismissed interstitial marks the tracker as both finished and closed.
            impressionTracker.finishedFuture.set(true);
            impressionTracker.closeFuture.set(true);


        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            MediationAdapter.trace();

            // Unlike the incentivized listener, this one completes the future before reporting the
            // fetch success.
            this.callback.set(new FetchResult(new TapjoyAd(tjPlacement, impressionTracker, this.pmnAd, getPlacementName(Constants.CreativeType.VIDEO))));

            if (pmnAd != null) {
                PmnReporter.reportFetchSucceeded((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.VIDEO));
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            MediationAdapter.trace();

            impressionTracker.displayEventFuture.set(DisplayResult.SHOWN);
            if (pmnAd != null) {
                PmnReporter.reportImpression((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.VIDEO));
                Logger.debug("TapjoyAdapter: reporting PMN impression");
                reportPmnImpression(pmnAd);
            }
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest request, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest request, String itemId, int quantity) {
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            if (!placement.isContentAvailable()) {
                this.callback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No content available")));
                if (pmnAd != null) {
                    PmnReporter.reportFetchFailed((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.VIDEO), "No content available");
                }
            }
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            this.callback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, tjError.message)));

            if (pmnAd != null) {
                PmnReporter.reportFetchFailed((PMNAd) pmnAd.getContent(), getPlacementName(Constants.CreativeType.VIDEO), tjError.message);
            }
        }
    }

    /**
     * A fetched ad held in the cache. It keeps the SDK placement, the programmatic response (null
     * for a plain ad), the placement name used in reports, and the tracker its fetch listener
     * completes.
     */
    private final class TapjoyAd implements CachedAd {

        final TJPlacement placement;
        final ExchangeAdResponseProgrammatic pmnAd;
        final String placementName;
        private final com.heyzap.common.lifecycle.AdDisplay tracker;

        TapjoyAd(final TJPlacement p, com.heyzap.common.lifecycle.AdDisplay tracker, ExchangeAdResponseProgrammatic pmnAd, String placementName) {
            this.placement = p;
            this.tracker = tracker;
            this.placementName = placementName;
            this.pmnAd = pmnAd;
        }

        /**
         * The listener is ignored; display events reach callers only through the tracker's
         * futures.
         */
        @Override
        public void setListener(CachedAd.Listener listener) {

        }

        @Override
        public com.heyzap.common.lifecycle.AdDisplay show(DisplayRequest options, final AdapterContext mediation, com.heyzap.common.lifecycle.AdEventListener tag) {
            // The show request is reported at once for programmatic ads, before the executor runs
            // the display.
            if (pmnAd != null) {
                PmnReporter.reportShowRequested((PMNAd) pmnAd.getContent(), placementName);
            }

            // The display runs on the adapter executor, and the tracker is returned at once. Its
            // futures complete later, from this task or from the fetch listener's show and dismiss
            // callbacks.
            TapjoyAdapter.this.executor.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            // If content is gone by show time nothing is shown and the tracker fails
                            // as not ready; for programmatic ads the reason is reported.
                            if (placement == null || !placement.isContentAvailable()) {
                                if (pmnAd != null) {
                                    if (placement == null) {
                                        PmnReporter.reportShowFailed((PMNAd) pmnAd.getContent(), placementName, "Null placement object");
                                    } else if (!placement.isContentAvailable()) {
                                        PmnReporter.reportShowFailed((PMNAd) pmnAd.getContent(), placementName, "Content isn't avaliable");
                                    }
                                }

                                tracker.displayEventFuture.set(DisplayResult.NOT_READY);
                                return;
                            }

                            // The placement is shown first; for programmatic ads onPmnAdShown is
                            // then told the ad and its placement name.
                            placement.showContent();
                            if (pmnAd != null) {
                                onPmnAdShown((PMNAd) pmnAd.getContent(), placementName);
                            }
                        }
                    }
            );
            return tracker;
        }
    }


    /**
     * Settles the asynchronous start begun in onInit: on success it marks the adapter STARTED, and
     * on failure it sets an exception on startStatus.
     */
    private final class ConnectListener implements TJConnectListener {
        @Override
        public void onConnectSuccess() {
            MediationAdapter.trace();
            // The SDK gets the current activity before the adapter is marked started.
            com.tapjoy.Tapjoy.setActivity(contextReference.activity);
            startStatus.set(AdapterState.STARTED);
            // Registers a task, run on the executor, that hands the SDK the current activity again
            // each time the context's activity listeners fire.
            contextReference.addActivityListener(new Runnable() {
                @Override
                public void run() {
                    com.tapjoy.Tapjoy.setActivity(contextReference.activity);
                }
            }, executor);
            // A first attempt at the token right after connecting, so bids can start without
            // waiting for getInfo to fetch it.
            refreshUserToken();
        }

        @Override
        public void onConnectFailure() {
            // Connection failure completes startStatus with an exception, so the adapter never
            // reaches STARTED.
            startStatus.setException(new Exception("Tapjoy SDK connection failed."));
        }
    }
}
