/*
 * Adapts the HyprMX SDK to the mediation framework's adapter contract for rewarded (incentivized)
 * video only. onInit checks the preconditions, onStart initializes the SDK off the calling thread
 * and reports STARTED only from the success callback, and it also stores the single shared
 * "Rewarded" placement. Each fetchAd then pairs a PlacementFetcher with a PlacementEventListener
 * on that placement. SDK callbacks complete the fetcher's fetch future and the display futures
 * that show hands back.
 */
package com.heyzap.sdk.fyber;

import android.Manifest;
import android.text.TextUtils;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.adapter.MediationAdapter;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.display.DisplayRequest;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import com.hyprmx.android.sdk.core.HyprMXErrors;
import com.hyprmx.android.sdk.core.HyprMXIf;
import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;
import com.hyprmx.android.sdk.placement.RewardedPlacementListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class HyprMXAdapter extends NetworkAdapter {

    /**
     * Stays null until SDK initialization succeeds. It is shared by every fetch, so all loads and
     * shows go through this one placement object.
     */
    private Placement placement;

    /**
     * Configuration key holding the distributor ID. onInit requires it to be present and onStart
     * reads it for initialize.
     */
    private String distributorIdKey = "distributor_id";

    /**
     * Written by setGdprConsent and read when the SDK is initialized. If it was never set,
     * onStart's task uses CONSENT_STATUS_UNKNOWN.
     */
    private ConsentStatus consentStatus;

    @Override
    public final Boolean isSdkAvailable() {
        return Utils.classExists("com.hyprmx.android.sdk.core.HyprMX");
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getConfiguredAdUnits() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        switch (creativeType) {
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            default:
                return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList(
            Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    @Override
    public final List<String> getRequiredActivities() {
        return Arrays.asList(
            "com.hyprmx.android.sdk.activity.HyprMXOfferViewerActivity",
            "com.hyprmx.android.sdk.activity.HyprMXRequiredInformationActivity",
            "com.hyprmx.android.sdk.activity.HyprMXNoOffersActivity",
            "com.hyprmx.android.sdk.videoplayer.HyprMXVideoPlayerActivity"
        );
    }

    @Override
    public final String getDisplayName() {
        return "HyprMX";
    }

    @Override
    public final String getSdkVersion() {
        return "5.0";
    }

    @Override
    public final String getName() {
        return "hyprmx";
    }

    @Override
    public final boolean isExperimental() {
        return false;
    }

    /**
     * The status is pushed to the SDK at once and also kept for a later initialize. For example, 2
     * maps to CONSENT_STATUS_UNKNOWN.
     */
    @Override
    public final void setGdprConsent(int isSubjectToGDPR) {
        // 0 = consent declined, 1 = consent given, anything else = unknown
        switch (isSubjectToGDPR) {
            case 0:
                consentStatus = ConsentStatus.CONSENT_DECLINED;
                break;
            case 1:
                consentStatus = ConsentStatus.CONSENT_GIVEN;
                break;
            default:
                consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN;
        }
        HyprMX.INSTANCE.setConsentStatus(consentStatus);
    }

    /**
     * Throwing ConfigurationError here reports a setup problem before onStart runs. An Activity is
     * needed because initialize is handed contextReference.activity.
     */
    @Override
    public final void onInit() throws MediationAdapter.ConfigurationError {
        if (contextReference.activity == null) {
            throw new MediationAdapter.ConfigurationError("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable HyprMX.");
        }
        if (configuration.getValue(distributorIdKey) == null) {
            throw new MediationAdapter.ConfigurationError("Distributor ID is missing. HyprMX will not start.");
        }
    }

    /**
     * Start completes asynchronously: STARTED is set only from the initialization callback, not
     * when onStart returns.
     */
    @Override
    protected final boolean isInitializationAsync() {
        return true;
    }

    @Override
    protected final void onStart() {
        final String distributorId = configuration.getValue(distributorIdKey);
        String advertisingId = Utils.getAdvertisingId(contextReference.activity);
        // A null or empty advertising ID is replaced with a fixed placeholder, so initialize
        // always receives a non-empty value.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = "missing-advertising-id";
        }
        // The anonymous Runnable below can capture only effectively final locals, so the
        // reassigned variable is copied here.
        final String finalAdvertisingId = advertisingId;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (consentStatus == null) {
                    consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN;
                }
                HyprMX.INSTANCE.initialize(contextReference.activity, distributorId, finalAdvertisingId, consentStatus,
                    new HyprMXIf.HyprMXInitializationListener() {
                        @Override
                        public void initializationComplete() {
                            Logger.info("HyprMX SDK initialization complete");
                            MediationAdapter.trace();
                            // Set only on successful initialization, before STARTED, because fetch
                            // dereferences it directly once the start is done.
                            placement = HyprMX.INSTANCE.getPlacement("Rewarded");
                            startStatus.set(com.heyzap.common.lifecycle.AdapterState.STARTED);
                        }

                        // On failure the outcome is only logged. startStatus is never set, so the
                        // adapter does not reach STARTED.
                        @Override
                        public void initializationFailed() {
                            Logger.info("HyprMX SDK initialization failed");
                        }
                    });
            }
        });
    }

    /**
     * Returns a future that the SDK completes later, through onAdAvailable or onAdNotAvailable,
     * for incentivized requests. Any other creative type gets a future that is already completed
     * with an INTERNAL failure.
     */
    @Override
    protected final SettableFuture<FetchResult> fetchAd(com.heyzap.common.lifecycle.FetchOptions request) {
        switch (request.creativeType) {
            case INCENTIVIZED:
                // Each fetch gets a fresh fetcher and a fresh AdDisplay, so the futures of one
                // impression are never reused for another.
                PlacementFetcher placementFetcher = new PlacementFetcher(placement, new com.heyzap.common.lifecycle.AdDisplay(false,
                    new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED)));
                PlacementEventListener listener = new PlacementEventListener(placementFetcher);
                // The listener is installed before loadAd is submitted, so callbacks for this load
                // reach this fetcher.
                placement.setPlacementListener(listener);

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        placement.loadAd();
                    }
                });
                return placementFetcher.fetchResult;
            default:
                SettableFuture<FetchResult> errorResult = SettableFuture.create();
                errorResult.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL,
                    "Unsupported Creative Type")));
                return errorResult;
        }
    }

    /**
     * Pairs the fetch future with the AdDisplay whose futures PlacementEventListener completes. It
     * is also the CachedAd returned in a successful FetchResult.
     */
    private final class PlacementFetcher implements CachedAd {
        final SettableFuture<FetchResult> fetchResult = SettableFuture.create();
        final Placement placement;
        protected com.heyzap.common.lifecycle.AdDisplay impressionData;

        PlacementFetcher(Placement placement, com.heyzap.common.lifecycle.AdDisplay callbackData) {
            this.placement = placement;
            this.impressionData = callbackData;
        }

        /**
         * The listener is ignored; display progress is signalled only through impressionData's
         * futures.
         */
        @Override
        public void setListener(CachedAd.Listener listener) {
        }

        @Override
        public com.heyzap.common.lifecycle.AdDisplay show(DisplayRequest activity, AdapterContext placement,
                                             com.heyzap.common.lifecycle.AdEventListener request) {
            // Availability is checked again at show time; if the ad is gone, an error is logged
            // and the returned display fails as not ready.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The parameter named placement is an AdapterContext and shadows the field, so
                    // the qualified form is needed to reach the Placement.
                    if (PlacementFetcher.this.placement.isAdAvailable()) {
                        PlacementFetcher.this.placement.showAd();
                    } else {
                        Logger.error("Ad is not ready to be shown");
                        impressionData.displayEventFuture.set(DisplayResult.NOT_READY);
                    }
                }
            });
            // Returned at once, before the submitted task runs. Callers learn the outcome through
            // its futures, set here or by the listener.
            return impressionData;
        }
    }

    /**
     * Turns SDK placement callbacks into completions of the fetcher's futures. rewardGranted
     * carries the reward across from onAdRewarded to onAdClosed.
     */
    private final class PlacementEventListener implements PlacementListener,
                                                          RewardedPlacementListener {
        private final PlacementFetcher fetcher;
        /**
         * Starts false, becomes true on onAdRewarded, and is reset after each close.
         */
        private boolean rewardGranted = false;

        PlacementEventListener(PlacementFetcher fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public void onAdAvailable(Placement placement) {
            MediationAdapter.trace();
            // The fetcher itself becomes the cached ad, so a later show uses the same
            // impressionData this listener completes.
            fetcher.fetchResult.set(new FetchResult(fetcher));
        }

        /**
         * Trace: if onAdRewarded fires and then onAdClosed, the incentive result is true; if the
         * ad closes without a reward, it is false. In both cases the finished and close futures
         * are then set to true, in that order.
         */
        @Override
        public void onAdClosed(Placement placement, boolean videoFinished) {
            if (rewardGranted) {
                MediationAdapter.trace();
                fetcher.impressionData.incentiveResultFuture.set(true);
            } else {
                MediationAdapter.trace();
                fetcher.impressionData.incentiveResultFuture.set(false);
            }

            // Resetting the flag keeps one reward from carrying into a later close handled by this
            // listener.
            rewardGranted = false;
            MediationAdapter.trace();
            fetcher.impressionData.finishedFuture.set(true);

            fetcher.impressionData.closeFuture.set(true);
        }

        @Override
        public void onAdDisplayError(Placement placement, HyprMXErrors error) {
            MediationAdapter.trace();
            // The SDK error's string form becomes the message of the failed display result.
            fetcher.impressionData.displayEventFuture.set(new DisplayResult(error.toString()));
        }

        @Override
        public void onAdNotAvailable(Placement placement) {
            MediationAdapter.trace();
            fetcher.fetchResult.set(new FetchResult(
                new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No ads available from HyprMX")));
        }

        @Override
        public void onAdStarted(Placement placement) {
            MediationAdapter.trace();
            // Marks the display as shown, which completes the same future that show sets to
            // NOT_READY when no ad is available.
            fetcher.impressionData.displayEventFuture.set(DisplayResult.SHOWN);
        }

        @Override
        public void onAdRewarded(Placement placement, String s, int i) {
            // The string and int arguments are ignored. Only the fact that a reward happened is
            // recorded, for onAdClosed to report.
            rewardGranted = true;
        }
    }
}
