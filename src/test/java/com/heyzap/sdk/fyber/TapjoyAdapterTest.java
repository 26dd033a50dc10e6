package com.heyzap.sdk.fyber;

import static com.heyzap.internal.Constants.CreativeType.INCENTIVIZED;
import static com.heyzap.internal.Constants.CreativeType.STATIC;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;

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

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class TapjoyAdapterTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService ui = Executors.newSingleThreadExecutor();
    private Activity activity;

    @Before
    public void setUp() {
        Tapjoy.fill = true;
        Tapjoy.userConsent = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        ui.shutdownNow();
    }

    private TapjoyAdapter tapjoy(Activity a, String... bids) {
        Map<String, String> b = new HashMap<String, String>();
        for (String s : bids) b.put(s, "");
        Map<String, Map<String, String>> bidding = Collections.singletonMap("tapjoy", b);
        return (TapjoyAdapter) new AdapterRegistry(MediationExample.setUpAdapters(a, bidding, executor, ui)).get("tapjoy");
    }

    /** The example's adapter set up again on ctx with only these configuration values. */
    private TapjoyAdapter tapjoy(AdapterContext ctx, String... kv) {
        TapjoyAdapter t = tapjoy(ctx.activity);
        Map<String, String> v = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        t.setUp(ctx, new AdapterConfiguration(v, Collections.<String>emptySet()), executor, ui);
        return t;
    }

    private static FetchStatus fetch(TapjoyAdapter t, CreativeType type) throws Exception {
        t.start(null);
        return t.fetch(FetchOptions.builder("tapjoy", type, AuctionType.MONETIZATION).build()).get(5, SECONDS);
    }

    @Test
    public void startFailsWithoutActivityKeyOrPlacementsAndOnConnectFailure() throws Exception {
        assertEquals("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Tapjoy.",
                fetch(tapjoy((Activity) null), STATIC).error.message);
        AdapterContext ctx = new AdapterContext(activity);
        assertEquals("No SDK Key for Tapjoy", fetch(tapjoy(ctx, "interstitial_placement_name", "i"), STATIC).error.message);
        assertEquals("No Tapjoy Ad Units Configured!", fetch(tapjoy(ctx, "sdk_key", "k"), STATIC).error.message);
        Tapjoy.fill = false;
        assertEquals("Tapjoy SDK connection failed.", fetch(tapjoy(activity), STATIC).error.message);
    }

    @Test
    public void startConnectsAndPassesActivityChangesToTapjoy() throws Exception {
        AdapterContext ctx = new AdapterContext(activity);
        TapjoyAdapter t = tapjoy(ctx, "sdk_key", "k", "incentivized_placement_name", "r");
        Tapjoy.activity = null;
        t.start(null);
        assertTrue(t.isLoaded());
        assertSame(activity, Tapjoy.activity);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        ctx.setActivity(next);
        executor.submit(() -> { }).get(5, SECONDS);
        assertSame(next, Tapjoy.activity);
    }

    @Test
    public void fetchesAndShowsEachUnit() throws Exception {
        TapjoyAdapter t = tapjoy(activity);
        for (AdUnit unit : EnumSet.of(AdUnit.INCENTIVIZED, AdUnit.INTERSTITIAL)) {
            boolean rewarded = unit == AdUnit.INCENTIVIZED;
            assertTrue(fetch(t, rewarded ? INCENTIVIZED : STATIC).success);
            TJPlacement p = Tapjoy.placements.get(rewarded ? "tj-rewarded" : "tj-interstitial");
            assertEquals("heyzap", p.mediationName);
            assertEquals("1.0", p.adapterVersion);
            AdDisplay d = t.show(new DisplayRequest(activity, new MediationPlacement(unit)), null);
            assertEquals(DisplayResult.SHOWN, d.displayEventFuture.get(5, SECONDS));
            assertTrue(d.finishedFuture.get(5, SECONDS) && d.closeFuture.get(5, SECONDS));
            assertEquals(rewarded, d.incentiveResultFuture.isDone() && d.incentiveResultFuture.get());
        }
    }

    @Test
    public void requestFailureIsUnknownAndNoContentIsNoFill() throws Exception {
        String[][] cases = {{"INCENTIVIZED", "STATIC", "interstitial_placement_name"},
                {"STATIC", "INCENTIVIZED", "incentivized_placement_name"}};
        for (String[] c : cases) {
            Tapjoy.fill = true;
            TapjoyAdapter t = tapjoy(new AdapterContext(activity), "sdk_key", "k", c[2], "p");
            assertEquals(FetchFailureReason.UNKNOWN, fetch(t, CreativeType.valueOf(c[0])).error.reason);
            Tapjoy.fill = false;
            assertEquals(FetchFailureReason.NO_FILL, fetch(t, CreativeType.valueOf(c[1])).error.reason);
        }
    }

    @Test
    public void bidsWithTokenOnlyForBiddingPlacements() throws Exception {
        TapjoyAdapter t = tapjoy(activity, "tj-rewarded");
        t.start(null);
        PmnInfo info = t.getInfo(INCENTIVIZED);
        assertEquals("token-tapjoy-key", info.token);
        assertEquals("tj-rewarded", info.placement);
        assertNull(t.getInfo(STATIC));
        Tapjoy.fill = false;
        TapjoyAdapter noToken = tapjoy(activity, "tj-rewarded");
        noToken.start(null);
        assertNull(noToken.getInfo(INCENTIVIZED));
    }

    @Test
    public void pmnFetchSetsAuctionDataAndFillsWithTopPriority() throws Exception {
        TapjoyAdapter t = tapjoy(activity);
        FetchRequest req = new FetchRequest(AdUnit.INTERSTITIAL, "default", "t", null, EnumSet.of(STATIC));
        t.acceptsResponse(STATIC, pmn("{\"id\":\"a\",\"ext_data\":\"b\"}"));
        ShadowLog.clear();
        assertTrue(fetch(t, STATIC).success);
        HashMap<String, String> data = Tapjoy.placements.get("tj-interstitial").auctionData;
        assertEquals("a", data.get("id"));
        assertEquals("b", data.get("ext_data"));
        String logs = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Heyzap")) logs += item.msg + "\n";
        assertTrue(logs, logs.contains("PMN fetch requested: tapjoy placement tj-interstitial\n"));
        assertTrue(logs, logs.contains("PMN fetch succeeded: tapjoy placement tj-interstitial\n"));
        assertTrue(t.hasPmnFill(req) && t.hasFill(req));
        assertEquals(Double.MAX_VALUE, t.getPriority(req), 0);

        assertTrue(fetch(t, STATIC).success);
        assertNull(Tapjoy.placements.get("tj-interstitial").auctionData);
        assertFalse(t.hasPmnFill(req) || t.hasFill(req));
        assertEquals(0, t.getPriority(req), 0);
        for (String bad : new String[] {"not json", "{\"id\":\"a\"}", "{\"ext_data\":\"b\"}"}) {
            t.acceptsResponse(STATIC, pmn(bad));
            assertTrue(fetch(t, STATIC).success);
            assertNull(bad, Tapjoy.placements.get("tj-interstitial").auctionData);
        }
    }

    private static ExchangeAdResponseProgrammatic pmn(String markup) {
        return new ExchangeAdResponseProgrammatic(new PMNAd("tapjoy"), markup, new MediationAdImpressionData(AdUnit.INTERSTITIAL));
    }

    @Test
    public void consentGoesToTapjoyAsStringUnlessUnset() {
        TapjoyAdapter t = tapjoy(activity);
        t.setGdprConsent(-1);
        assertNull(Tapjoy.userConsent);
        t.setGdprConsent(1);
        assertEquals("1", Tapjoy.userConsent);
    }
}
