/*
 * Connects the mediation framework to the MoPub SDK for rewarded video, interstitial and banner
 * ads. onInit reads MoPub ad unit ids from configuration into phone and tablet maps and marks
 * those units enabled. onStart then prefetches a banner and initializes rewarded video. fetchAd
 * returns a future that a listener class completes when MoPub reports a load or a failure; on
 * success it holds a CachedAd whose show call drives the same AdDisplay state that the listener
 * later updates with display, click, close and reward events. Placement ids are chosen from the
 * current window height at each call, so fetch and show can pick different ids.
 */
package com.heyzap.sdk.fyber;

import android.view.View;
import android.widget.RelativeLayout;

import com.heyzap.common.banner.BannerWrapper;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdEventListener;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.CollectionUtils;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.adapter.MediationAdapter;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.sdk.ads.HeyzapAds;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoPubAdapter extends NetworkAdapter {
    /**
     * Ids read from configuration keys with no suffix. getPlacementId reads them when the window
     * is 720dp tall or less.
     */
    private final Map<Constants.AdUnit, String> phoneAdUnitIds = new HashMap<>();
    /**
     * Ids read from the "_tablet" configuration keys. getPlacementId reads them when the window is
     * taller than 720dp.
     */
    private final Map<Constants.AdUnit, String> tabletAdUnitIds = new HashMap<>();
    /**
     * Holds every unit with an id in either map. fetchAd rejects a request that names any unit
     * outside this set, and getConfiguredAdUnits hands out this same set object.
     */
    private final EnumSet<Constants.AdUnit> enabledAdUnits = EnumSet.noneOf(Constants.AdUnit.class);
    /**
     * Created lazily and reused for every banner fetch. It holds no per-ad state, because each
     * show builds a new view and AdDisplay.
     */
    private BannerLoadAction cachedBannerAction;

    @Override
    public Boolean isSdkAvailable() {
        return Utils.classExists("com.mopub.common.MoPub");
    }

    @Override
    public String getDisplayName() {
        return "MoPub";
    }

    @Override
    public String getSdkVersion() {
        return "4.20.0";
    }

    @Override
    public String getName() {
        return "mopub";
    }

    @Override
    public boolean isExperimental() {
        return false;
    }

    @Override
    public EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.BANNER);
    }

    @Override
    public EnumSet<Constants.AdUnit> getConfiguredAdUnits() {
        return enabledAdUnits;
    }

    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // Each creative type serves exactly one ad unit, and STATIC means the MoPub interstitial.
        // Any other type yields an empty set, so it matches no unit.
        switch(creativeType){
            case BANNER: return EnumSet.of(Constants.AdUnit.BANNER);
            case INCENTIVIZED: return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            case STATIC: return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            default: return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    @Override
    protected SettableFuture<FetchResult> fetchAd(final FetchOptions request) {
        // Every requested unit must have a configured id. If any is missing, the method returns a
        // future that is already complete with a CONFIGURATION_ERROR failure and loads nothing.
        // Example: a request for {INTERSTITIAL} when only banner ids are configured ends here.
        if (!enabledAdUnits.containsAll(request.adUnits)) {
            SettableFuture<FetchResult> resultSlot = SettableFuture.create();
            resultSlot.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "No configuration found for ad type: " + request.creativeType)));
            return resultSlot;
        }
        switch (request.creativeType) {
            case STATIC:
                // The listener is built before the UI task runs so its future can be returned at
                // once. onInterstitialLoaded or onInterstitialFailed completes that future later.
                final InterstitialListener listener = new InterstitialListener();
                uiExecutor.submit(new Runnable() {
                    @Override public void run() {
                        // Runs on uiExecutor with the Activity. The id is chosen from the window
                        // height at the moment the task runs.
                        MoPubInterstitial interstitial = new MoPubInterstitial(contextReference.activity, getPlacementId(Constants.AdUnit.INTERSTITIAL));
                        interstitial.setInterstitialAdListener(listener);
                        // Debug builds put the interstitial into MoPub testing mode.
                        if (Utils.isDebug(contextReference.activity)) {
                            interstitial.setTesting(true);
                        }
                        interstitial.load();
                    }
                });
                return listener.fetchResult;
            case INCENTIVIZED:
                RewardedVideoListener rewardedListener = new RewardedVideoListener();
                // Replaces the single static listener on MoPubRewardedVideos, so MoPub's callbacks
                // reach the listener of the latest fetch.
                MoPubRewardedVideos.setRewardedVideoListener(rewardedListener);
                MoPubRewardedVideos.loadRewardedVideo(getPlacementId(Constants.AdUnit.INCENTIVIZED), new MediationSettings[]{});
                return rewardedListener.fetchResult;
            case BANNER:
                // A banner fetch loads nothing. It completes at once with the shared action, and
                // the real MoPub request happens in show.
                if (cachedBannerAction == null) {
                    cachedBannerAction = new BannerLoadAction();
                }
                SettableFuture<FetchResult> bannerFetchResult = SettableFuture.create();
                bannerFetchResult.set(new FetchResult(cachedBannerAction));
                return bannerFetchResult;
            // Any other creative type gets a future that is not completed here, and no load is
            // started for it.
            default: return SettableFuture.create();
        }
    }

    private String getPlacementId(Constants.AdUnit adUnit) {
        // Takes the decor view height in pixels and converts it to dp. A height of 720dp or less
        // selects the phone id; anything taller selects the tablet id. Example: a 1920px window at
        // density 3 is 640dp and uses the phone map. A window not yet laid out has height 0 and
        // also uses the phone map. Returns null when the chosen map has no id for the unit, even
        // if the other map has one.
        int currentDensity = contextReference.activity.getWindow().getDecorView().getHeight();
        if (Utils.pxToDp(contextReference.activity, currentDensity) <= 720) {
            return phoneAdUnitIds.get(adUnit);
        } else {
            return tabletAdUnitIds.get(adUnit);
        }
    }

    @Override
    public List<String> getRequiredPermissions() {
        // Manifest permissions this adapter reports as needed for MoPub.
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public List<String> getRequiredActivities() {
        return Arrays.asList(
                "com.mopub.mobileads.MoPubActivity",
                "com.mopub.mobileads.MraidActivity",
                "com.mopub.common.MoPubBrowser",
                "com.mopub.mobileads.MraidVideoPlayerActivity",
                "com.mopub.mobileads.RewardedMraidActivity");
    }

    @Override
    protected void onInit() throws MediationAdapter.ConfigurationError {
        // An Activity is required because interstitials, banner views and rewarded video
        // initialization are all built from contextReference.activity.
        if (contextReference.activity == null) {
            throw new MediationAdapter.ConfigurationError("Context is not an Activity."
                    + " Please pass an Activity to HeyzapAds.start to enable MoPub.");
        }
        // Each ad unit is looked up twice: with no suffix for the phone id and with "_tablet" for
        // the tablet id. Example: INTERSTITIAL reads "interstitial_ad_unit_id" and
        // "interstitial_ad_unit_id_tablet".
        List<String> sizes = Arrays.asList("", "_tablet");
        for (Constants.AdUnit adUnit : Constants.AdUnit.values()) {
            for (String postfix : sizes) {
                String key = adUnit.toString().toLowerCase() + "_ad_unit_id" + postfix;
                String json = configuration.getValue(key);
                if (json != null) {
                    try {
                        if (postfix == "") {
                            phoneAdUnitIds.put(adUnit, json);
                        } else {
                            tabletAdUnitIds.put(adUnit, json);
                        }
                        // A unit is enabled when either id is present. With phone-only
                        // configuration, a tall window still looks up the tablet map and gets
                        // null.
                        enabledAdUnits.add(adUnit);
                    } catch (IllegalArgumentException e) {
                        throw new MediationAdapter.ConfigurationError("Invalid placementId: " + json);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        if (enabledAdUnits.contains(Constants.AdUnit.BANNER)) {
            // Prefetches the banner through the inherited fetch path, which ends in fetchAd
            // returning the cached banner action.
            FetchOptions.Builder builder = FetchOptions.builder("mopub", Constants.CreativeType.BANNER, Constants.AuctionType.MONETIZATION);
            // The options name only BANNER, so fetchAd's containsAll check passes when only banner
            // ids are configured.
            builder.adUnits = CollectionUtils.setOf(new Constants.AdUnit[]{Constants.AdUnit.BANNER});
            this.fetch(builder.build());
        }
        if (enabledAdUnits.contains(Constants.AdUnit.INCENTIVIZED)) {
            // MoPub rewarded video must be initialized with the Activity before loadRewardedVideo
            // is called in fetchAd.
            MoPubRewardedVideos.initializeRewardedVideo(contextReference.activity, new MediationSettings[]{});
        }
    }

    @Override
    public final void setLogLevel(final int i) {
    }

    /**
     * Maps MoPub error codes to mediation failure reasons. Codes about the SDK's own loading,
     * video or reward state count as INTERNAL, and any code not listed becomes UNKNOWN.
     * Interstitial and rewarded load failures use this mapping; banner failures do not.
     */
    private static Constants.FetchFailureReason mapErrorCode(MoPubErrorCode errorCode) {
        switch (errorCode) {
            case ADAPTER_NOT_FOUND:
            case MRAID_LOAD_ERROR:
            case VIDEO_CACHE_ERROR:
            case INTERNAL_ERROR:
            case CANCELLED:
            case REWARD_NOT_SELECTED:
            case REWARDED_CURRENCIES_PARSING_ERROR:
            case VIDEO_PLAYBACK_ERROR:
            case VIDEO_NOT_AVAILABLE:
            case EXPIRED:
            case WARMUP:
                return Constants.FetchFailureReason.INTERNAL;
            case NETWORK_TIMEOUT:
                return Constants.FetchFailureReason.TIMEOUT;
            case SERVER_ERROR:
                return Constants.FetchFailureReason.REMOTE_ERROR;
            case ADAPTER_CONFIGURATION_ERROR:
                return Constants.FetchFailureReason.BAD_CREDENTIALS;
            case NETWORK_NO_FILL:
            case NO_FILL:
                return Constants.FetchFailureReason.NO_FILL;
            case NETWORK_INVALID_STATE:
            case NO_CONNECTION:
            case VIDEO_DOWNLOAD_ERROR:
                return Constants.FetchFailureReason.NETWORK_ERROR;
            default:
                return Constants.FetchFailureReason.UNKNOWN;
        }
    }

    // Rewarded Video
    private final class RewardedVideoListener implements MoPubRewardedVideoListener {
        /**
         * Completed once per load, by either load success or load failure.
         */
        final SettableFuture<FetchResult> fetchResult = SettableFuture.create();
        /**
         * Passed into RewardedVideoShowAction, so show and the later callbacks fill the same
         * AdDisplay.
         */
        private final AdDisplay state = new AdDisplay(false, new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED));

        public RewardedVideoListener() {
            // Sets a 60-second timeout on the display state of each rewarded load.
            state.timeoutSeconds = 60;
        }

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            MediationAdapter.trace();
            // Success wraps the id MoPub reports together with the shared state into a show
            // action.
            fetchResult.set(new FetchResult(new RewardedVideoShowAction(state, adUnitId)));
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            MediationAdapter.trace();
            // Failure keeps MoPub's error name as the message, alongside the mapped reason.
            fetchResult.set(new FetchResult(new FetchFailure(mapErrorCode(errorCode), errorCode.toString())));
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            // Only traced. The display result for rewarded video is set in show, not when playback
            // starts.
            MediationAdapter.trace();
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            // Only traced. A playback error does not change the display state.
            MediationAdapter.trace();
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            MediationAdapter.trace();
            state.clickEventFuture.set(true);
        }

        @Override
        public void onRewardedVideoClosed(String s) {
            MediationAdapter.trace();
            // Closing completes both the close future and the finished future at the same time.
            state.closeFuture.set(true);
            state.finishedFuture.set(true);
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
            // The incentive future is always resolved from the reward's success flag. An
            // unsuccessful completion reports false instead of leaving the future unset.
            if (reward.isSuccessful()) {
                state.incentiveResultFuture.set(true);
            } else {
                state.incentiveResultFuture.set(false);
            }
        }
    }

    private final class RewardedVideoShowAction implements CachedAd {
        /**
         * Assigned only in the constructor. It is the same AdDisplay object the rewarded listener
         * updates.
         */
        AdDisplay state;
        final String adUnitId;

        RewardedVideoShowAction(AdDisplay state, String adUnitId) {
            this.state = state;
            this.adUnitId = adUnitId;
        }

        @Override
        public AdDisplay show(DisplayRequest request, AdapterContext adapterContext, AdEventListener callback) {
            // The ad unit id the video was loaded for is kept, so hasRewardedVideo finds the loaded
            // ad even when the window height has changed since the fetch.
            if (MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                MoPubRewardedVideos.showRewardedVideo(adUnitId);
                // Reports a successful display as soon as showRewardedVideo is called, without
                // waiting for onRewardedVideoStarted.
                state.displayEventFuture.set(new DisplayResult());
            } else {
                // With no loaded video for this id, show reports NOT_READY and still returns the
                // state so the caller sees that result.
                state.displayEventFuture.set(DisplayResult.NOT_READY);
            }
            return state;
        }

        @Override
        public void setListener(CachedAd.Listener listener) {
        }
    }

    // Interstitials
    private final class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        /**
         * Handed to InterstitialShowAction on load, so the show path and these callbacks share one
         * AdDisplay.
         */
        private final AdDisplay state = new AdDisplay(false, new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL));
        final SettableFuture<FetchResult> fetchResult = SettableFuture.create();

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            // Captures the loaded MoPubInterstitial itself, so show later uses the same instance
            // that loaded.
            fetchResult.set(new FetchResult(new InterstitialShowAction(interstitial, state)));
            MediationAdapter.trace();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial mpInterstitial, MoPubErrorCode errorCode) {
            // Failure resolves both the display future and the fetch future with the same mapped
            // reason and error name.
            state.displayEventFuture.set(new DisplayResult(errorCode.toString(), mapErrorCode(errorCode)));
            fetchResult.set(new FetchResult(new FetchFailure(mapErrorCode(errorCode), errorCode.toString())));
            // The failed interstitial is never shown, so it is destroyed here.
            mpInterstitial.destroy();
            MediationAdapter.trace();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            // For interstitials, display success is set only when MoPub reports the ad shown, not
            // when show is called.
            state.displayEventFuture.set(new DisplayResult());
            MediationAdapter.trace();
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            state.clickEventFuture.set(true);
            MediationAdapter.trace();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            state.closeFuture.set(true);
            // Dismissal marks the close and destroys the interstitial, which ends this load's
            // lifecycle.
            interstitial.destroy();
            MediationAdapter.trace();
        }

    }

    private final class InterstitialShowAction implements CachedAd {
        final MoPubInterstitial interstitial;
        private final AdDisplay state;

        InterstitialShowAction(MoPubInterstitial interstitial, AdDisplay state) {
            this.interstitial = interstitial;
            this.state = state;
        }

        @Override
        public AdDisplay show(DisplayRequest request, AdapterContext adapterContext, AdEventListener callback) {
            // isReady is checked on the calling thread, and the show call is posted to uiExecutor.
            // On success, the display future is filled later by onInterstitialShown.
            if (interstitial.isReady()) {
                uiExecutor.execute(new Runnable() {
                    @Override public void run() {
                        interstitial.show();
                    }
                });
            } else {
                state.displayEventFuture.set(DisplayResult.NOT_READY);
            }
            return state;
        }

        @Override
        public void setListener(CachedAd.Listener listener) {
        }
    }

    // Banners
    private final class BannerLoadAction implements CachedAd {
        @Override
        public AdDisplay show(final DisplayRequest request, AdapterContext adapterContext, AdEventListener callback) {
            // Builds a new AdDisplay on each show, tagged with the ad unit of the request's
            // placement.
            final AdDisplay state = new AdDisplay(new MediationAdImpressionData(request.placement.adUnit));
            uiExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout layout = new RelativeLayout(contextReference.activity);
                    int width;
                    int height;
                    HeyzapAds.BannerOptions options = request.bannerOptions;
                    // A container size in pixels is converted to dp when positive; zero or
                    // negative values stay as they are. Example: a width of 640px at density 2
                    // becomes 320dp. The generic banner size is taken as dp already.
                    if (options.getContainerViewSize() != null) {
                        HeyzapAds.CreativeSize containerViewSize = options.getContainerViewSize();
                        if (containerViewSize.getWidth() > 0) {
                            width = Utils.pxToDp(contextReference.activity, containerViewSize.getWidth());
                        } else {
                            width = containerViewSize.getWidth();
                        }
                        if (containerViewSize.getHeight() > 0) {
                            height = Utils.pxToDp(contextReference.activity, containerViewSize.getHeight());
                        } else {
                            height = containerViewSize.getHeight();
                        }
                    } else {
                        HeyzapAds.CreativeSize genericBannerSize = options.getGenericBannerSize();
                        width = genericBannerSize.getWidth();
                        height = genericBannerSize.getHeight();
                    }
                    // a width of -1 takes the whole window width
                    if (width == -1) {
                        // The decor width is already in pixels, so it skips the dp conversion.
                        width = contextReference.activity.getWindow().getDecorView().getWidth();
                    } else {
                        // Converts dp back to pixels for the layout params. Example: 320dp at
                        // density 2 becomes 640px.
                        width = Utils.dpToPx(contextReference.activity, width);
                    }
                    // a height of -1 or -2 is chosen from the screen size
                    if (height == -2 || height == -1) {
                        // Converts the window height to dp. 400dp or less gives 32; over 720dp on
                        // a tablet gives 90; everything else gives 50. Example: a 1080px window at
                        // density 2 is 540dp, so the height becomes 50dp.
                        int currentDensity = contextReference.activity.getWindow().getDecorView().getHeight();
                        if (Utils.pxToDp(contextReference.activity, currentDensity) <= 400) {
                            height = 32;
                        } else if (Utils.pxToDp(contextReference.activity, currentDensity) > 720 && Utils.isTablet(contextReference.activity)) {
                            height = 90;
                        } else {
                            height = 50;
                        }
                    }
                    // Every height is converted from dp to pixels, including the chosen default.
                    // Example: 50dp at density 2 becomes 100px.
                    height = Utils.dpToPx(contextReference.activity, height);

                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    // Pins the banner to the bottom center of its RelativeLayout.
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    final MoPubView view = new MoPubView(contextReference.activity);
                    // The banner id is chosen from the window height at show time, not fetch time.
                    view.setAdUnitId(getPlacementId(Constants.AdUnit.BANNER));
                    // The listener receives the layout so it can wrap the banner on load or remove
                    // it on failure.
                    view.setBannerAdListener(new BannerListener(state, layout));

                    if (Utils.isDebug(contextReference.activity)) {
                        view.setTesting(true);
                    }
                    // The view is placed in the layout before loadAd, so the loaded banner is
                    // already inside the layout returned by getView.
                    layout.addView(view, params);
                    view.loadAd();
                }});
            // Returned before the load finishes. BannerListener fills the display future later.
            return state;
        }

        @Override
        public void setListener(CachedAd.Listener listener) {

        }
    }

    private final class BannerListener implements MoPubView.BannerAdListener {
        private final AdDisplay state;
        private RelativeLayout layout;

        BannerListener(AdDisplay state, RelativeLayout layout) {
            this.state = state;
            this.layout = layout;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            // The result carries the impression data and a BannerHolder. The holder exposes the
            // layout, not the MoPubView, as the view to attach.
            DisplayResult mediationResult = new DisplayResult(state.impressionData);
            mediationResult.bannerWrapper = new BannerHolder(layout, banner);
            state.displayEventFuture.set(mediationResult);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            // A banner failure has no mapped reason and carries only MoPub's error text; the failed
            // view and its layout are destroyed.
            new BannerHolder(layout, banner).destroy(true);
            state.displayEventFuture.set(new DisplayResult(errorCode.toString()));
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            // Only clicks are reported for banners. Expand and collapse leave the state unchanged.
            state.clickEventFuture.set(true);
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {

        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {

        }
    }


    /**
     * Owns the banner view and its layout after a load, until destroy releases them.
     */
    private final class BannerHolder implements BannerWrapper {
        private MoPubView view;
        private RelativeLayout layout;

        BannerHolder(RelativeLayout layout, MoPubView view) {
            this.layout = layout;
            this.view = view;
        }

        @Override
        public boolean destroy(boolean immediate) {
            // Once both references are cleared, later calls return false, so only the first
            // destroy reports true.
            if (view == null && layout == null) {
                return false;
            }
            // A non-immediate destroy only drops the references and leaves the views attached and
            // not destroyed.
            if (immediate) {
                if (layout != null) {
                    layout.removeAllViews();
                }
                if (view != null) {
                    view.destroy();
                }
            }

            view = null;
            layout = null;
            return true;
        }

        public View getView() {
            // Returns the wrapping layout, which is null after destroy.
            return layout;
        }

        @Override
        public int getHeight() {
            // Reads the pixel size from the view's layout params. It needs the view, which destroy
            // sets to null, so call it before destroy.
            return view.getLayoutParams().height;
        }

        @Override
        public int getWidth() {
            return view.getLayoutParams().width;
        }

        @Override
        public boolean isRefreshable() {
            // Reports that the holder does not support refresh.
            return false;
        }

        @Override
        public void setListener(BannerWrapper.Listener listener) {
        }

        @Override
        public boolean isExpanded() {
            return false;
        }
    }
}
