/*
 * Tests MoPubAdapter under a 360x640 dp xhdpi phone window, where 1 dp is 2 px. The UI executor
 * runs tasks inline on the caller and counts them. fetch() starts and fetches with options limited
 * to one ad unit and returns only the failure, so null means success. Tests cover configuration
 * errors, tablet ids and banner heights picked from the window size, interstitial fill, show and
 * expiry, mapping of load error codes, rewarded events, the banner prefetched at start, and banner
 * sizes taken from BannerOptions.
 */
package com.heyzap.sdk.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.heyzap.common.banner.BannerWrapper;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.MediationPlacement;
import com.heyzap.mediation.adapter.AdapterConfiguration;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.sdk.ads.HeyzapAds.BannerOptions;
import com.heyzap.sdk.ads.HeyzapAds.CreativeSize;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MoPubAdapterTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Counts every execute call; the interstitial test expects exactly 1 after its first fetch.
     */
    private int uiTasks;
    // Runs the adapter's UI work on the calling thread: the test (main) thread for shows.
    private final AbstractExecutorService uiExecutor = new AbstractExecutorService() {
        public void execute(Runnable task) { uiTasks++; task.run(); }
        public void shutdown() { }
        public List<Runnable> shutdownNow() { return null; }
        public boolean isShutdown() { return false; }
        public boolean isTerminated() { return false; }
        public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    };
    private Activity activity;
    private MoPubAdapter mopub;

    @Before
    public void setUp() {
        // The mapping test leaves its last code set, and null is what the other tests load with.
        MoPub.loadError = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in setUp, so it picks up the qualifiers of the test being run.
        mopub = adapter(activity);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private MoPubAdapter adapter(Activity hostActivity) {
        // configurationErrors passes null here to build an adapter with no Activity.
        return (MoPubAdapter) new AdapterRegistry(MediationExample.setUpAdapters(hostActivity, new HashMap<String, Set<String>>(), executor, uiExecutor)).get("mopub");
    }

    private FetchFailure fetch(MoPubAdapter adapter, AdUnit unit) throws Exception {
        // The unit's first creative type is used, and adUnits is narrowed to this unit alone;
        // start and fetch each get their own built options.
        FetchOptions.Builder builder = FetchOptions.builder("mopub", unit.creativeTypes().iterator().next(), AuctionType.MONETIZATION);
        builder.adUnits = EnumSet.of(unit);
        adapter.start(builder.build());
        // A successful fetch has a null error, so callers assert null for success.
        return adapter.fetch(builder.build()).get(5, TimeUnit.SECONDS).error;
    }

    private AdDisplay show(AdUnit unit, BannerOptions options) {
        DisplayRequest request = new DisplayRequest(activity, new MediationPlacement(unit));
        // Null options are fine for non-banner units.
        request.bannerOptions = options;
        return mopub.show(request, null);
    }

    private BannerWrapper banner(BannerOptions options) throws Exception {
        return show(AdUnit.BANNER, options).displayEventFuture.get(5, TimeUnit.SECONDS).bannerWrapper;
    }

    @Test
    public void configurationErrors() throws Exception {
        FetchFailure noActivity = fetch(adapter(null) /* no Activity */, AdUnit.INTERSTITIAL);
        assertEquals(FetchFailureReason.CONFIGURATION_ERROR, noActivity.reason);
        assertEquals("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable MoPub.", noActivity.message);
        // An offer wall fetch on a configured adapter also expects CONFIGURATION_ERROR.
        assertEquals(FetchFailureReason.CONFIGURATION_ERROR, fetch(mopub, AdUnit.OFFERWALL).reason);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-xhdpi")
    public void tabletWindowUsesTabletIds() throws Exception {
        // Under tablet qualifiers the example's phone ids fail with BAD_CREDENTIALS.
        assertEquals(FetchFailureReason.BAD_CREDENTIALS, fetch(adapter(activity), AdUnit.INTERSTITIAL).reason);
        // the example configures phone ids only; give this adapter tablet ids instead
        Map<String, String> ids = new HashMap<String, String>();
        ids.put("interstitial_ad_unit_id_tablet", "i");
        ids.put("banner_ad_unit_id_tablet", "b");
        mopub.setUp(new AdapterContext(activity), new AdapterConfiguration(ids, Collections.<String>emptySet()), executor, uiExecutor);
        assertNull(fetch(mopub, AdUnit.INTERSTITIAL));
        // Only the banner's display is checked, not this fetch's result.
        fetch(mopub, AdUnit.BANNER);
        // a tall tablet window gets a 90 dp banner
        assertEquals(180, banner(new BannerOptions()).getHeight());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-xhdpi")
    public void shortWindowGetsLowBanner() throws Exception {
        // Landscape qualifiers make the window only 360 dp tall.
        fetch(mopub, AdUnit.BANNER);
        assertEquals(64, banner(new BannerOptions()).getHeight()); // 32 dp
    }

    @Test
    public void interstitialFillsAndShows() throws Exception {
        assertNull(fetch(mopub, AdUnit.INTERSTITIAL));
        // The first fetch queued one UI task.
        assertEquals(1, uiTasks);
        AdDisplay display = show(AdUnit.INTERSTITIAL, null);
        assertTrue(display.displayEventFuture.get(5, TimeUnit.SECONDS).success);
        assertTrue(display.clickEventFuture.get(5, TimeUnit.SECONDS));
        assertTrue(display.closeFuture.get(5, TimeUnit.SECONDS));
        // The interstitial can be fetched again after its close.
        assertNull(fetch(mopub, AdUnit.INTERSTITIAL));
        ShadowSystemClock.advanceBy(Duration.ofHours(4)); // the loaded ad expires
        // The display result must be the very NOT_READY constant.
        assertSame(DisplayResult.NOT_READY, show(AdUnit.INTERSTITIAL, null).displayEventFuture.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void interstitialLoadFailureMapsErrorCode() throws Exception {
        // Each pair is a MoPub code and its expected reason, and the failure message must equal
        // the code's toString.
        Object[][] cases = {{MoPubErrorCode.NO_FILL, FetchFailureReason.NO_FILL}, {MoPubErrorCode.NETWORK_NO_FILL, FetchFailureReason.NO_FILL},
                {MoPubErrorCode.INTERNAL_ERROR, FetchFailureReason.INTERNAL}, {MoPubErrorCode.NETWORK_TIMEOUT, FetchFailureReason.TIMEOUT},
                {MoPubErrorCode.SERVER_ERROR, FetchFailureReason.REMOTE_ERROR}, {MoPubErrorCode.NO_CONNECTION, FetchFailureReason.NETWORK_ERROR},
                {MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, FetchFailureReason.BAD_CREDENTIALS}};
        for (Object[] c : cases) {
            MoPub.loadError = (MoPubErrorCode) c[0];
            FetchFailure failure = fetch(mopub, AdUnit.INTERSTITIAL);
            assertEquals(c[1], failure.reason);
            assertEquals(c[0].toString(), failure.message);
        }
    }

    @Test
    public void rewardedFillsShowsAndRewards() throws Exception {
        assertNull(fetch(mopub, AdUnit.INCENTIVIZED));
        AdDisplay display = show(AdUnit.INCENTIVIZED, null);
        assertTrue(display.displayEventFuture.get(5, TimeUnit.SECONDS).success);
        assertTrue(display.incentiveResultFuture.get(5, TimeUnit.SECONDS));
        assertTrue(display.finishedFuture.get(5, TimeUnit.SECONDS));
        assertTrue(display.closeFuture.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void startPrefetchesBannerShownInLayout() throws Exception {
        // Start alone must leave a banner ready to show, with no explicit banner fetch.
        mopub.start(null);
        for (int i = 0; i < 2; i++) { // the start's fetch takes two hops on the executor
            executor.submit(new Runnable() { public void run() { } }).get(5, TimeUnit.SECONDS);
        }
        BannerWrapper banner = banner(new BannerOptions());
        ViewGroup layout = (ViewGroup) banner.getView();
        assertTrue(layout.getChildAt(0) instanceof MoPubView);
        // 720 px is the full 360 dp width and 100 px is 50 dp, both at 2 px per dp.
        assertEquals(720, banner.getWidth());
        assertEquals(100, banner.getHeight());
        // The first destroy returns true and empties the layout; a second one returns false.
        assertTrue(banner.destroy(true));
        assertEquals(0, layout.getChildCount());
        assertFalse(banner.destroy(true));
    }

    @Test
    public void bannerSizes() throws Exception {
        // Expected sizes: generic 320x50 dp becomes 640x100 px, and the container's 600x180 is
        // kept as given. A -1 width takes the full 720 px window width with height 90 kept as
        // given.
        BannerOptions generic = new BannerOptions();
        generic.setGenericBannerSize(new CreativeSize(320, 50));
        BannerOptions container = new BannerOptions();
        container.setContainerViewSize(new CreativeSize(600, 180));
        BannerOptions fullWidth = new BannerOptions();
        fullWidth.setContainerViewSize(new CreativeSize(-1, 90));
        int[][] sizes = {{640, 100}, {600, 180}, {720, 90}};
        BannerOptions[] options = {generic, container, fullWidth};
        for (int i = 0; i < 3; i++) {
            // A new banner fetch comes before every banner show.
            fetch(mopub, AdUnit.BANNER);
            BannerWrapper banner = banner(options[i]);
            assertEquals(sizes[i][0], banner.getWidth());
            assertEquals(sizes[i][1], banner.getHeight());
        }
    }
}
