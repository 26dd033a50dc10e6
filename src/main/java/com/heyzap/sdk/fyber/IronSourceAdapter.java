/*
 * Connects the Heyzap mediation layer to the IronSource SDK: configuration values are read and
 * checked, the SDK is started on a background executor, and fetch requests become ad objects whose
 * futures are completed by IronSource callbacks. Each fetch builds a RewardedVideoAd or
 * InterstitialAd that holds an AdDisplay and a fetch future, then registers a listener bound to
 * that ad with the SDK. The listener classes turn SDK events into the ad's fetch result and its
 * display, click, incentive, close and finished futures, while show only asks the SDK to present
 * the ad. GDPR consent is passed on only when the bundled SDK exposes setConsent, which is found
 * by reflection.
 */
package com.heyzap.sdk.fyber;

import android.app.Activity;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.AdEventListener;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.NetworkAdapter.CachedAd;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.mediation.adapter.MediationAdapter;
import com.heyzap.mediation.display.DisplayRequest;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mediation adapter that drives the IronSource SDK for rewarded video (INCENTIVIZED) and
 * interstitial (STATIC) ads. onInit must run before onStart, because init reads appKey.
 */
public class IronSourceAdapter extends NetworkAdapter {

    /**
     * Read in onInit from the "app_id" value, where null or empty is rejected, and passed to
     * IronSource.init in onStart.
     */
    private String appKey;
    /**
     * If null or empty, onInit drops INCENTIVIZED from the configured units; otherwise it is
     * handed to showRewardedVideo when a rewarded ad is shown.
     */
    private String incentivizedAdUnitId;
    /**
     * Plays the same role for interstitials, read from "interstitial_ad_unit_id" and controlling
     * INTERSTITIAL.
     */
    private String interstitialAdUnitId;

    /**
     * Null until checkGdprSupport first runs, then holds the cached result of the reflection
     * lookup.
     */
    private AtomicBoolean gdprSupportCache;

    /**
     * Starts with both ad units; onInit removes any unit whose ad unit id is missing or
     * empty. getSupportedAdUnits returns a fresh set and is never narrowed this way.
     */
    private final EnumSet<Constants.AdUnit> supportedAdUnits = EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);

    @Override
    public final Boolean isSdkAvailable() {
        return Utils.classExists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public final String getSdkVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        // Builds both units every time, whatever the configuration; getConfiguredAdUnits gives the
        // narrowed set.
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getConfiguredAdUnits() {
        // Returns the field itself, so the result reflects the removals made in onInit.
        return supportedAdUnits;
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType type) {
        // INCENTIVIZED creatives map to the rewarded unit and STATIC creatives to the interstitial
        // unit; any other creative type yields an empty set, which matches the failure fetchAd
        // returns for it.
        switch (type) {
            case INCENTIVIZED: return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            case STATIC: return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            default: return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    @Override
    public final void onInit() throws MediationAdapter.ConfigurationError {
        Activity activity = contextReference.activity;
        // Fails before any configuration is read, because onStart later hands this Activity to the
        // SDK.
        if (activity == null) {
            throw new MediationAdapter.ConfigurationError("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Iron Source.");
        }

        appKey = configuration.getValue("app_id");

        if (appKey == null || appKey.equals("")) {
            throw new MediationAdapter.ConfigurationError("No App Key for Iron Source");
        }

        incentivizedAdUnitId    = configuration.getValue("incentivized_ad_unit_id");
        interstitialAdUnitId    = configuration.getValue("interstitial_ad_unit_id");

        // Missing unit ids narrow the set rather than fail; for example, with only
        // interstitial_ad_unit_id set, the set becomes {INTERSTITIAL} and onInit succeeds.
        if (incentivizedAdUnitId == null || incentivizedAdUnitId.equals("")) {
            supportedAdUnits.remove(Constants.AdUnit.INCENTIVIZED);
        }

        if (interstitialAdUnitId == null || interstitialAdUnitId.equals("")) {
            supportedAdUnits.remove(Constants.AdUnit.INTERSTITIAL);
        }

        // Reached as an error only when both unit ids are missing or empty.
        if (supportedAdUnits.size() == 0) {
            throw new MediationAdapter.ConfigurationError("No Iron Source Ad Units Configured!");
        }
    }

    @Override
    protected final SettableFuture<FetchResult> fetchAd(FetchOptions request) {
        switch (request.creativeType) {
            case INCENTIVIZED: {
                // Each fetch gets a new ad object and AdDisplay, so it also gets its own future,
                // tagged with the INCENTIVIZED unit for impression data.
                final RewardedVideoAd ad = new RewardedVideoAd(
                    incentivizedAdUnitId,
                    new AdDisplay(
                        false,
                        new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED)
                    )
                );

                // Because the registered listener is bound to this ad, later availability, reward
                // and display callbacks complete this ad's futures.
                RewardedVideoListener listener = new RewardedVideoAdListener(ad);
                IronSource.setRewardedVideoListener(listener);

                // If the SDK already has a video, the future completes now; otherwise it stays
                // pending until onRewardedVideoAvailabilityChanged reports true.
                if (IronSource.isRewardedVideoAvailable()) {
                    ad.adResult.set(new FetchResult(ad));
                }
                return ad.adResult;
            }
            case STATIC: {
                final InterstitialAd ad = new InterstitialAd(
                    interstitialAdUnitId,
                    new AdDisplay(
                        false,
                        new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL)
                    )
                );

                // The listener is registered before loadInterstitial so that the ready or failure
                // callback for this load reaches this ad.
                InterstitialListener listener = new InterstitialAdListener(ad);
                IronSource.setInterstitialListener(listener);
                IronSource.loadInterstitial();

                // Returned while still pending; onInterstitialAdReady or
                // onInterstitialAdLoadFailed completes it.
                return ad.adResult;
            }
            default: {
                // Any other creative type gets a future that is already completed with an INTERNAL
                // failure.
                SettableFuture<FetchResult> adResult = SettableFuture.create();
                adResult.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, "Unsupported Creative Type")));
                return adResult;
            }
        }
    }

    @Override
    protected final void onStart() {

        // Init runs off the calling thread. startStatus moves to STARTED only after init returns,
        // and setMediationType is called first as the SDK requires.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Activity activity = contextReference.activity;
                IronSource.onResume(activity);

                // Set the mediation type before initializing
                IronSource.setMediationType("heyzap");

                // Both IronSource ad units are initialized, even if onInit removed one of them
                // from supportedAdUnits.
                IronSource.init(
                        activity,
                        appKey,
                        IronSource.AD_UNIT.REWARDED_VIDEO,
                        IronSource.AD_UNIT.INTERSTITIAL
                );
                MediationAdapter.trace();
                startStatus.set(AdapterState.STARTED);
            }
        });
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public final List<String> getRequiredActivities() {
        return Arrays.asList("com.ironsource.sdk.controller.ControllerActivity",
                             "com.ironsource.sdk.controller.InterstitialActivity",
                             "com.ironsource.sdk.controller.OpenUrlActivity");
    }

    // Checks once whether the bundled IronSource SDK has setConsent
    private boolean checkGdprSupport() {

        if (gdprSupportCache == null) {
            gdprSupportCache = new AtomicBoolean(false);

            try {
                // The reflective lookup avoids calling setConsent directly on an SDK build that
                // lacks it, which would fail at runtime with NoSuchMethodError.
                IronSource.class.getMethod("setConsent", boolean.class);
                gdprSupportCache.set(true);
            } catch (NoSuchMethodException e) {
            }
        }

        return gdprSupportCache.get();
    }

    @Override
    public final void setGdprConsent(int data) {
        Logger.debug(String.format(Locale.ENGLISH, "IronSource SDK v%s called with gdprConsent = %s", SDKUtils.getSDKVersion(), data));

        // When the SDK is unsupported, the method logs and returns without changing consent.
        if (!checkGdprSupport()) {
            Logger.debug(String.format(Locale.ENGLISH, "This version of IronSource SDK - v%s - is not supporting GDPR yet.\nPlease update to 6.7.9 or higher", SDKUtils.getSDKVersion()));
            return;
        }

        // Only 0 and 1 are passed on: 1 gives setConsent(true), 0 gives setConsent(false), and any
        // other value, such as 2, leaves the SDK's consent as it was.
        switch (data) {
            case 0:
            case 1:
                IronSource.setConsent((data == 1));
                break;
        }
    }

    @Override
    public final String getDisplayName() {
        return "Iron Source";
    }

    @Override
    public final String getName() {
        return "iron_source";
    }

    @Override
    public final boolean isExperimental() {
        return false;
    }

    @Override
    protected final boolean isInitializationAsync() {
        // Returns true because onStart sets startStatus inside the executor task, not before
        // onStart returns.
        return true;
    }

    /**
     * One instance is created per interstitial fetch and bound to one InterstitialAd; each
     * callback writes to that ad's futures.
     */
    private final class InterstitialAdListener implements InterstitialListener {

        private final InterstitialAd ad;

        InterstitialAdListener(InterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void onInterstitialAdReady() {
            MediationAdapter.trace();
            ad.adResult.set(new FetchResult(ad));
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            MediationAdapter.trace();

            SettableFuture<FetchResult> adResult = ad.adResult;
            Constants.FetchFailureReason reason;

            // Maps the SDK error code to a failure reason: 501, 502, 505, 524, 526 and 527 give
            // CONFIGURATION_ERROR, 508 gives BAD_CREDENTIALS, 509 gives NO_FILL, 520 gives
            // NETWORK_ERROR, and 510 or any unlisted code gives UNKNOWN. For example, code 509
            // yields a NO_FILL failure that carries the SDK's message.
            switch (ironSourceError.getErrorCode()) {
                case 501:
                case 502:
                case 505:
                    reason = Constants.FetchFailureReason.CONFIGURATION_ERROR;
                    break;
                case 520:
                    reason = Constants.FetchFailureReason.NETWORK_ERROR;
                    break;
                case 510:
                    reason = Constants.FetchFailureReason.UNKNOWN;
                    break;
                case 524:
                case 526:
                case 527:
                    reason = Constants.FetchFailureReason.CONFIGURATION_ERROR;
                    break;
                case 508:
                    reason = Constants.FetchFailureReason.BAD_CREDENTIALS;
                    break;
                case 509:
                    reason = Constants.FetchFailureReason.NO_FILL;
                    break;
                default:
                    reason = Constants.FetchFailureReason.UNKNOWN;
                    break;
            }

            FetchFailure failure = new FetchFailure(reason, ironSourceError.getErrorMessage());
            adResult.set(new FetchResult(failure));
        }

        @Override
        public void onInterstitialAdOpened() {
            MediationAdapter.trace();
            // The display counts as shown as soon as the ad opens.
            ad.impressionData.displayEventFuture.set(DisplayResult.SHOWN);
        }

        @Override
        public void onInterstitialAdClosed() {
            MediationAdapter.trace();
            // Closing completes both the close and finished futures, since no other callback marks
            // the interstitial finished.
            ad.impressionData.closeFuture.set(true);
            ad.impressionData.finishedFuture.set(true);
        }

        /**
         * Left empty because the shown state is already reported by onInterstitialAdOpened.
         */
        @Override
        public void onInterstitialAdShowSucceeded() {
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            MediationAdapter.trace();

            // A show failure completes the display future with the SDK's message in place of
            // SHOWN.
            DisplayResult failure = new DisplayResult(ironSourceError.getErrorMessage());
            ad.impressionData.displayEventFuture.set(failure);
        }

        @Override
        public void onInterstitialAdClicked() {
            MediationAdapter.trace();
            ad.impressionData.clickEventFuture.set(true);
        }
    }

    /**
     * Bound to a single RewardedVideoAd and keeps reward state between the reward callback and the
     * close callback.
     */
    private final class RewardedVideoAdListener implements RewardedVideoListener {

        private final RewardedVideoAd ad;
        /**
         * Set by onRewardedVideoAdRewarded and read by onRewardedVideoAdClosed.
         */
        private boolean rewarded = false;

        RewardedVideoAdListener(RewardedVideoAd ad) {
            this.ad = ad;
        }

        @Override
        public void onRewardedVideoAdOpened() {
            MediationAdapter.trace();
            ad.impressionData.displayEventFuture.set(DisplayResult.SHOWN);
        }

        @Override
        public void onRewardedVideoAdClosed() {

            // The incentive result depends on whether a reward callback came before close: reward
            // then close gives true, while close alone gives false.
            if (rewarded) {
                MediationAdapter.trace();
                ad.impressionData.incentiveResultFuture.set(true);
            }
            else {
                MediationAdapter.trace();
                ad.impressionData.incentiveResultFuture.set(false);
            }

            // Reset so that a later playback reported to this same listener starts out unrewarded.
            rewarded = false;

            MediationAdapter.trace();
            ad.impressionData.closeFuture.set(true);
            ad.impressionData.finishedFuture.set(true);
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Only true completes the fetch future; a false notice is ignored, so a pending fetch
            // stays pending.
            if (available) {
                MediationAdapter.trace();
                ad.adResult.set(new FetchResult(ad));
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {
        }

        @Override
        public void onRewardedVideoAdEnded() {
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // The placement is ignored; the method only records that a reward happened.
            rewarded = true;
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            MediationAdapter.trace();

            DisplayResult failure = new DisplayResult(ironSourceError.getErrorMessage());
            ad.impressionData.displayEventFuture.set(failure);
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            MediationAdapter.trace();
            ad.impressionData.clickEventFuture.set(true);
        }
    }

    /**
     * Holds the state both ad kinds share: the fetch future, the ad unit id used for showing, and
     * the AdDisplay that the listeners complete.
     */
    abstract class BaseAd implements CachedAd {

        protected AdDisplay impressionData;
        final String adUnitId;
        final SettableFuture<FetchResult> adResult;

        BaseAd(String adUnitId, AdDisplay impressionData) {
            // Each ad gets a fresh future, which fetchAd returns and the listener or fetchAd
            // completes.
            this.adResult = SettableFuture.create();
            this.adUnitId = adUnitId;
            this.impressionData = impressionData;
            this.impressionData.statusCode = 9001;
        }

        /**
         * Does nothing, because events reach the ad through the IronSource listener classes
         * instead.
         */
        @Override
        public final void setListener(CachedAd.Listener listener) {
        }

        @Override
        public AdDisplay show(final DisplayRequest context, final AdapterContext ad, AdEventListener callback) {
            // Fallback for subclasses that do not override show; it reports NOT_READY at once.
            // Both subclasses here override it.
            impressionData.displayEventFuture.set(DisplayResult.NOT_READY);
            return impressionData;
        }
    }

    private final class RewardedVideoAd extends BaseAd {

        RewardedVideoAd(String adUnitId, AdDisplay impressionData) {
            super(adUnitId, impressionData);
        }

        @Override
        public final AdDisplay show(final DisplayRequest context, final AdapterContext ad, AdEventListener callback) {
            // Asks the SDK to show using the configured ad unit id; RewardedVideoAdListener later
            // completes the returned AdDisplay's futures.
            IronSource.showRewardedVideo(adUnitId);
            return impressionData;
        }
    }

    private final class InterstitialAd extends BaseAd {

        InterstitialAd(String adUnitId, AdDisplay impressionData) {
            super(adUnitId, impressionData);
        }

        @Override
        public final AdDisplay show(final DisplayRequest context, final AdapterContext ad, AdEventListener callback) {
            // Asks the SDK to show using the configured ad unit id; InterstitialAdListener later
            // completes the returned AdDisplay's futures.
            IronSource.showInterstitial(adUnitId);
            return impressionData;
        }
    }
}
