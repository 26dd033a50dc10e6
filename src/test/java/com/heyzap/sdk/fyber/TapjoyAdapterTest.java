/*
 * Robolectric tests for the Tapjoy mediation adapter. Each test builds the adapter through the
 * example app's adapter registry and starts it. It then runs the main looper so the queued start
 * work completes, and checks fetch results, display futures, bidding info and consent as they
 * reach Tapjoy's static fields. The tests switch Tapjoy.fill to false to make later connects and
 * requests fail, so setUp has to restore it. Two single-thread executors serve as the adapter's
 * background and UI executors and are shut down after each test.
 */
package com.heyzap.sdk.fyber;

import static com.heyzap.internal.Constants.CreativeType.INCENTIVIZED;
import static com.heyzap.internal.Constants.CreativeType.STATIC;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.common.lifecycle.FetchStatus;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.MediationPlacement;
import com.heyzap.mediation.adapter.AdapterConfiguration;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.pmn.PmnInfo;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class TapjoyAdapterTest {
    /**
     * Background executor handed to every adapter built here. It has one thread, so tasks run in
     * submission order, which the activity-change test relies on.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
    private Activity activity;

    @Before
    public void setUp() {
        // Tapjoy's fields are static and keep their values between tests, so fill and consent are
        // reset before each test.
        Tapjoy.fill = true;
        Tapjoy.userConsent = null;
        // setup() drives the activity through its create/start/resume lifecycle, so the adapter
        // gets a live host.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        uiExecutor.shutdownNow();
    }

    /**
     * Builds the example's full adapter set and returns the "tapjoy" entry. The bidding map gives
     * "tapjoy" the listed placement names, or an empty set when none are passed. A null activity
     * is accepted and used by the start-failure test.
     */
    private TapjoyAdapter tapjoy(Activity hostActivity, String... biddingPlacements) {
        Map<String, Set<String>> bidding = Collections.<String, Set<String>>singletonMap("tapjoy", new HashSet<String>(Arrays.asList(biddingPlacements)));
        return (TapjoyAdapter) new AdapterRegistry(MediationExample.setUpAdapters(hostActivity, bidding, executor, uiExecutor)).get("tapjoy");
    }

    /** The example's adapter set up again on context with only these configuration values. */
    private TapjoyAdapter tapjoy(AdapterContext context, String... keysAndValues) {
        // Starts from the example's default setup, then calls setUp again so that only the given
        // values form the configuration.
        TapjoyAdapter adapter = tapjoy(context.activity);
        Map<String, String> values = new HashMap<String, String>();
        // Arguments are read as key/value pairs. For example,
        // ("sdk_key","k","incentivized_placement_name","r") gives {sdk_key=k,
        // incentivized_placement_name=r}. An odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) values.put(keysAndValues[i], keysAndValues[i + 1]);
        adapter.setUp(context, new AdapterConfiguration(values, Collections.<String>emptySet()), executor, uiExecutor);
        return adapter;
    }

    /**
     * Calls start on every fetch, so tests that fetch twice start the same adapter twice. Idling
     * the main looper lets start finish before fetch is called. get throws TimeoutException if the
     * fetch future is not done within 5 seconds.
     */
    private static FetchStatus fetch(TapjoyAdapter adapter, CreativeType type) throws Exception {
        adapter.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        return adapter.fetch(FetchOptions.builder("tapjoy", type, AuctionType.MONETIZATION).build()).get(5, SECONDS);
    }

    @Test
    public void startFailsWithoutActivityKeyOrPlacementsAndOnConnectFailure() throws Exception {
        assertEquals("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Tapjoy.",
                fetch(tapjoy((Activity) null), STATIC).error.message);
        AdapterContext context = new AdapterContext(activity);
        // The configuration has a placement but no sdk_key; the next line has a key but no
        // placements.
        assertEquals("No SDK Key for Tapjoy", fetch(tapjoy(context, "interstitial_placement_name", "i"), STATIC).error.message);
        assertEquals("No Tapjoy Ad Units Configured!", fetch(tapjoy(context, "sdk_key", "k"), STATIC).error.message);
        // With the example's default configuration, fill=false makes the Tapjoy connect fail.
        Tapjoy.fill = false;
        assertEquals("Tapjoy SDK connection failed.", fetch(tapjoy(activity), STATIC).error.message);
    }

    @Test
    public void startConnectsAndPassesActivityChangesToTapjoy() throws Exception {
        AdapterContext context = new AdapterContext(activity);
        TapjoyAdapter adapter = tapjoy(context, "sdk_key", "k", "incentivized_placement_name", "r");
        // Cleared so that the assertSame below proves start itself handed the activity to Tapjoy.
        Tapjoy.activity = null;
        adapter.start(null);
        // Start completes only after the main looper runs, so the adapter is not loaded yet.
        assertFalse(adapter.isLoaded());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isLoaded());
        assertSame(activity, Tapjoy.activity);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        context.setActivity(next);
        // The empty task is queued behind the activity change on the single-thread executor, so
        // waiting on it ensures the change has been applied.
        executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, SECONDS);
        assertSame(next, Tapjoy.activity);
    }

    @Test
    public void fetchesAndShowsEachUnit() throws Exception {
        TapjoyAdapter adapter = tapjoy(activity);
        for (AdUnit unit : EnumSet.of(AdUnit.INCENTIVIZED, AdUnit.INTERSTITIAL)) {
            boolean rewarded = unit == AdUnit.INCENTIVIZED;
            assertTrue(fetch(adapter, rewarded ? INCENTIVIZED : STATIC).success);
            // The placement names come from the example's default configuration.
            TJPlacement placement = Tapjoy.placements.get(rewarded ? "tj-rewarded" : "tj-interstitial");
            assertEquals("heyzap", placement.mediationName);
            assertEquals("1.0", placement.adapterVersion);
            AdDisplay display = adapter.show(new DisplayRequest(activity, new MediationPlacement(unit)), null);
            assertEquals(DisplayResult.SHOWN, display.displayEventFuture.get(5, SECONDS));
            // Both the finished and the close futures must complete with true.
            assertTrue(display.finishedFuture.get(5, SECONDS) && display.closeFuture.get(5, SECONDS));
            // For the rewarded unit the incentive future must be done and true. For the
            // interstitial it must be not done or false.
            assertEquals(rewarded, display.incentiveResultFuture.isDone() && display.incentiveResultFuture.get());
        }
    }

    @Test
    public void showOfContentGoneSinceItsFetchIsNotReady() throws Exception {
        TapjoyAdapter adapter = tapjoy(activity);
        assertTrue(fetch(adapter, STATIC).success);
        Tapjoy.fill = false;
        // A second request made with fill off leaves the already-fetched placement without
        // content. The adapter's show must therefore return NOT_READY rather than show the earlier
        // fetch.
        Tapjoy.placements.get("tj-interstitial").requestContent(); // the service no longer has the content
        AdDisplay display = adapter.show(new DisplayRequest(activity, new MediationPlacement(AdUnit.INTERSTITIAL)), null);
        assertEquals(DisplayResult.NOT_READY, display.displayEventFuture.get(5, SECONDS));
    }

    @Test
    public void requestFailureIsUnknownAndNoContentIsNoFill() throws Exception {
        // Each case configures one placement. A fetch for the type without a placement fails
        // UNKNOWN, and a fetch for the configured type fails NO_FILL once fill is off. For the
        // first case, only the interstitial placement "p" exists: INCENTIVIZED gives UNKNOWN, then
        // STATIC with fill false gives NO_FILL.
        String[][] cases = {{"INCENTIVIZED", "STATIC", "interstitial_placement_name"},
                {"STATIC", "INCENTIVIZED", "incentivized_placement_name"}};
        for (String[] testCase : cases) {
            // Restored because the previous iteration left fill false.
            Tapjoy.fill = true;
            TapjoyAdapter adapter = tapjoy(new AdapterContext(activity), "sdk_key", "k", testCase[2], "p");
            assertEquals(FetchFailureReason.UNKNOWN, fetch(adapter, CreativeType.valueOf(testCase[0])).error.reason);
            Tapjoy.fill = false;
            assertEquals(FetchFailureReason.NO_FILL, fetch(adapter, CreativeType.valueOf(testCase[1])).error.reason);
        }
    }

    @Test
    public void bidsWithTokenOnlyForBiddingPlacements() throws Exception {
        // Only "tj-rewarded" is a bidding placement, so only the incentivized type should yield
        // bidding info.
        TapjoyAdapter adapter = tapjoy(activity, "tj-rewarded");
        adapter.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        PmnInfo info = adapter.getInfo(INCENTIVIZED);
        assertEquals("token-tapjoy-key", info.token);
        assertEquals("tj-rewarded", info.placement);
        assertNull(adapter.getInfo(STATIC));
        // With fill off the adapter gets no token, so even a bidding placement yields no info.
        Tapjoy.fill = false;
        TapjoyAdapter noToken = tapjoy(activity, "tj-rewarded");
        noToken.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(noToken.getInfo(INCENTIVIZED));
    }

    @Test
    public void pmnFetchSetsAuctionDataAndFillsWithTopPriority() throws Exception {
        TapjoyAdapter adapter = tapjoy(activity);
        FetchRequest request = new FetchRequest(AdUnit.INTERSTITIAL, "default", "t", null, EnumSet.of(STATIC));
        // A programmatic response whose JSON carries id and ext_data is accepted before the fetch.
        // The next fetch should forward both fields to the placement as auction data.
        adapter.acceptsResponse(STATIC, pmn("{\"id\":\"a\",\"ext_data\":\"b\"}"));
        // Clears earlier log entries so only this fetch's messages are checked.
        ShadowLog.clear();
        assertTrue(fetch(adapter, STATIC).success);
        HashMap<String, String> data = Tapjoy.placements.get("tj-interstitial").auctionData;
        assertEquals("a", data.get("id"));
        assertEquals("b", data.get("ext_data"));
        String logs = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Heyzap")) logs += item.msg + "\n";
        assertTrue(logs, logs.contains("PMN fetch requested: tapjoy placement tj-interstitial\n"));
        assertTrue(logs, logs.contains("PMN fetch succeeded: tapjoy placement tj-interstitial\n"));
        assertTrue(adapter.hasPmnFill(request) && adapter.hasFill(request));
        // A PMN fill is given Double.MAX_VALUE priority, ranking it above any other priority.
        assertEquals(Double.MAX_VALUE, adapter.getPriority(request), 0);

        // A fetch with no new accepted response clears the auction data. It also leaves no PMN
        // fill and no fill for this request, and priority drops to 0.
        assertTrue(fetch(adapter, STATIC).success);
        assertNull(Tapjoy.placements.get("tj-interstitial").auctionData);
        assertFalse(adapter.hasPmnFill(request) || adapter.hasFill(request));
        assertEquals(0, adapter.getPriority(request), 0);
        // The three bad markups are invalid JSON, JSON without ext_data and JSON without id. Each
        // still lets the fetch succeed but sets no auction data.
        for (String bad : new String[] {"not json", "{\"id\":\"a\"}", "{\"ext_data\":\"b\"}"}) {
            adapter.acceptsResponse(STATIC, pmn(bad));
            assertTrue(fetch(adapter, STATIC).success);
            assertNull(bad, Tapjoy.placements.get("tj-interstitial").auctionData);
        }
    }

    /**
     * Wraps markup in a programmatic interstitial response attributed to the "tapjoy" network.
     */
    private static ExchangeAdResponseProgrammatic pmn(String markup) {
        return new ExchangeAdResponseProgrammatic(new PMNAd("tapjoy"), markup, new MediationAdImpressionData(AdUnit.INTERSTITIAL));
    }

    @Test
    public void consentGoesToTapjoyAsStringUnlessUnset() {
        TapjoyAdapter adapter = tapjoy(activity);
        // -1 leaves consent unset, so the null from setUp stays; 1 is passed on as the string "1".
        adapter.setGdprConsent(-1);
        assertNull(Tapjoy.userConsent);
        adapter.setGdprConsent(1);
        assertEquals("1", Tapjoy.userConsent);
    }
}
