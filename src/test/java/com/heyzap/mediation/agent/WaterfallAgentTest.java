/*
 * Robolectric tests that run waterfall agents over the adapters MediationExample builds and check
 * how the walk, the exchange step and PMN hand-offs end. Each test builds entries, creates an
 * agent with newAgent, starts it and waits up to 30 seconds on its fetchResults future, then
 * checks the result and the agent's state. Static flags on the SDK classes steer fill and errors,
 * so setUp resets them before each test, and the executors are shut down after each.
 */
package com.heyzap.mediation.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.MediationPlacement;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.pmn.PmnInfo;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.mediation.settings.MediationHelper;
import com.heyzap.mediation.waterfall.Waterfall;
import com.heyzap.sdk.fyber.TapjoyAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.mopub.common.MoPub;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class WaterfallAgentTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
    private List<NetworkAdapter> adapters;
    private MediationHelper settings;

    @Before
    public void setUp() {
        // Static fields keep their values across tests, so each test starts with fill on and no
        // load errors.
        IronSource.loadError = 0;
        ExchangeServer.fill = true;
        Tapjoy.fill = true;
        MoPub.loadError = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // tapjoy bids with its interstitial placement; it is a PMN network only once started
        Map<String, Set<String>> bidding = new HashMap<String, Set<String>>();
        bidding.put("tapjoy", Collections.singleton("tj-interstitial"));
        adapters = MediationExample.setUpAdapters(activity, bidding, executor, uiExecutor);
        // Starts incomplete with interstitial_video enabled; the last test fails it after use.
        settings = new MediationHelper(Collections.singleton("interstitial_video"));
    }

    @After
    public void tearDown() {
        // shutdownNow stops the single-thread executors so tasks left by one test do not run into
        // the next.
        executor.shutdownNow();
        uiExecutor.shutdownNow();
    }

    @Test
    public void waterfallFillPassesTheWinnerToTheExchange() throws Exception {
        // A non-zero load error makes the iron_source fetch fail, so the walk moves on to mopub.
        IronSource.loadError = 509;
        Waterfall.Entry ironSource = MediationExample.entry("iron_source", Constants.CreativeType.STATIC);
        Waterfall.Entry mopub = MediationExample.entry("mopub", Constants.CreativeType.STATIC);
        Waterfall.Entry exchange = MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC);
        WaterfallAgent agent = MediationExample.newAgent(adapters, settings, executor, ironSource, mopub, exchange);

        agent.start();
        WaterfallAgent.FetchResult result = agent.fetchResults.get(30, TimeUnit.SECONDS);

        // The agent should mark iron_source failed, rely on mopub, send mopub to the exchange as
        // the winner and end on the exchange entry.
        assertTrue(agent.hasFailed(ironSource));
        assertTrue(agent.relyingOn.contains(mopub));
        ExchangeServer exchangeServer = (ExchangeServer) new AdapterRegistry(adapters).get("heyzap_exchange");
        assertEquals("mopub", exchangeServer.lastFetch.winnerNetwork);
        assertSame(exchange, result.config);
    }

    @Test
    public void exchangeHandsItsProgrammaticAdToTapjoy() throws Exception {
        AdapterRegistry registry = new AdapterRegistry(adapters);
        TapjoyAdapter tapjoy = (TapjoyAdapter) registry.get("tapjoy");
        // Starting tapjoy and draining the main looper lets its start complete, which per setUp
        // makes it a PMN bidder.
        tapjoy.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        Waterfall.Entry tj = MediationExample.entry("tapjoy", Constants.CreativeType.STATIC);
        Waterfall.Entry exchange = MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC);
        WaterfallAgent agent = MediationExample.newAgent(adapters, settings, executor, tj, exchange);

        agent.start();
        WaterfallAgent.FetchResult result = agent.fetchResults.get(30, TimeUnit.SECONDS);

        // The exchange should hand its programmatic ad to tapjoy, so the result is tapjoy's entry
        // and the context records tapjoy's PMN id and placement.
        assertSame(tj, result.config);
        assertEquals("tapjoy", agent.context.pmnAd.pmnId);
        assertEquals("tj-interstitial", agent.context.pmnCreative);
        ExchangeServer exchangeServer = (ExchangeServer) registry.get("heyzap_exchange");
        // tapjoy was skipped in the walk, so the exchange saw no winner but tapjoy's bid
        assertNull(exchangeServer.lastFetch.winnerNetwork);
        assertEquals("tapjoy", exchangeServer.lastFetch.pmnInfos.get(0).network);
        // Tapjoy's placement should have received auction data built from its bid: the placement
        // as id and tapjoy's token as ext_data.
        Map<String, String> auctionData = Tapjoy.placements.get("tj-interstitial").auctionData;
        assertEquals("tj-interstitial", auctionData.get("id"));
        assertEquals("token-tapjoy-key", auctionData.get("ext_data"));

        // tapjoy still holds the PMN ad: the next request fills from it without the exchange
        exchangeServer.lastFetch = null;
        // Clearing lastFetch first lets the later null check prove the second agent never called
        // the exchange.
        WaterfallAgent second = MediationExample.newAgent(adapters, settings, executor, tj, exchange);
        second.start();
        assertSame(tj, second.fetchResults.get(30, TimeUnit.SECONDS).config);
        assertNull(exchangeServer.lastFetch);
    }

    @Test
    public void failedPmnFetchEndsInAnErrorWithNoPmnAd() throws Exception {
        TapjoyAdapter tapjoy = (TapjoyAdapter) new AdapterRegistry(adapters).get("tapjoy");
        tapjoy.start(null);
        shadowOf(Looper.getMainLooper()).idle();
        // With tapjoy started but unable to fill, the agent should end in the PMN fetch error and
        // leave pmnAd unset.
        Tapjoy.fill = false;
        WaterfallAgent agent = MediationExample.newAgent(adapters, settings, executor, MediationExample.entry("tapjoy", Constants.CreativeType.STATIC),
                MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC));

        agent.start();

        assertEquals("PMN ad fetch was unsuccessful for tapjoy", agent.fetchResults.get(30, TimeUnit.SECONDS).error);
        assertNull(agent.context.pmnAd);
    }

    @Test
    public void programmaticAdThatNoPmnAdapterTakesStaysWithTheExchange() throws Exception {
        WaterfallAgent agent = MediationExample.newAgent(adapters, settings, executor, MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC));
        ExchangeServer exchangeServer = (ExchangeServer) new AdapterRegistry(adapters).get("heyzap_exchange");
        // Options whose only PMN bid names a network no adapter has, with no winner.
        FetchOptions options = FetchOptions.builder("heyzap_exchange", Constants.CreativeType.STATIC, Constants.AuctionType.MONETIZATION)
                .setWinnerInfo(null, Collections.singletonList(new PmnInfo("unknown_network", Constants.CreativeType.STATIC, "k", "p", "t"))).build();
        exchangeServer.start(options);
        // Fetching through the exchange directly gives it a programmatic ad before the agent's
        // processing step is checked.
        assertTrue(exchangeServer.fetch(options).get(5, TimeUnit.SECONDS).success);

        // No PMN adapter takes the ad, so processing returns false and the exchange keeps it.
        assertFalse(WaterfallAgent.processPmnExchangeAd(agent, exchangeServer, Constants.CreativeType.STATIC));

        DisplayRequest show = new DisplayRequest(null, new MediationPlacement(Constants.AdUnit.INTERSTITIAL));
        // A null activity is enough here; the show should succeed from the ad the exchange kept.
        assertTrue(exchangeServer.show(show, null).displayEventFuture.get(5, TimeUnit.SECONDS).success);
    }

    @Test
    public void exchangeStepErrorsEndInTheirErrorText() throws Exception {
        // No exchange fill makes the third agent end in the unknown-reasons error.
        ExchangeServer.fill = false;
        List<NetworkAdapter> noExchange = new ArrayList<NetworkAdapter>(adapters);
        noExchange.remove(new AdapterRegistry(adapters).get("heyzap_exchange"));
        Waterfall.Entry exchange = MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC);
        // Each agent pairs by index with an error: an exchange entry of VIDEO type, an adapter
        // list without the exchange, and a plain exchange entry with no fill.
        WaterfallAgent[] agents = {
                MediationExample.newAgent(adapters, settings, executor, MediationExample.entry("heyzap_exchange", Constants.CreativeType.VIDEO)),
                MediationExample.newAgent(noExchange, settings, executor, exchange),
                MediationExample.newAgent(adapters, settings, executor, exchange)};
        String[] errors = {"Exchange adapter not found in the waterfall", "Exchange adapter not properly integrated",
                "Exchange request was unsuccessful because of unknown reasons"};
        // Agents are started and awaited one at a time, so each check waits for that agent alone.
        for (int i = 0; i < agents.length; i++) {
            agents[i].start();
            assertEquals(errors[i], agents[i].fetchResults.get(30, TimeUnit.SECONDS).error);
        }
    }

    @Test
    public void failedSettingsRetireOnlyAnAgentRelyingOnNothing() throws Exception {
        Waterfall.Entry mopub = MediationExample.entry("mopub", Constants.CreativeType.STATIC);
        Waterfall.Entry exchange = MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC);
        // Two settings that fail in different ways: one future completes with an exception, the
        // other with a result carrying an error.
        MediationHelper failed = new MediationHelper(Collections.singleton("interstitial_video"));
        failed.setException(new Exception("no settings"));
        MediationHelper unsuccessful = new MediationHelper(Collections.singleton("interstitial_video"));
        unsuccessful.set(new WaterfallAgent.FetchResult("no settings", null));
        // Uses the shared settings while they are still incomplete, and should end at the exchange
        // entry before they fail.
        WaterfallAgent relying = MediationExample.newAgent(adapters, settings, executor, mopub, exchange);
        relying.start();
        assertSame(exchange, relying.fetchResults.get(30, TimeUnit.SECONDS).config);
        // Failing the shared settings after this agent has finished must not retire it, as the
        // last assertion checks.
        settings.setException(new Exception("late failure"));

        // retired before the walk, each still ends at the exchange step (after its timeout)
        WaterfallAgent[] agents = {MediationExample.newAgent(adapters, failed, executor, mopub, exchange),
                MediationExample.newAgent(adapters, unsuccessful, executor, mopub, exchange)};
        for (WaterfallAgent agent : agents) {
            agent.start();
        }
        for (WaterfallAgent agent : agents) {
            assertEquals("Exchange adapter is retired", agent.fetchResults.get(30, TimeUnit.SECONDS).error);
            // A retired agent relies on no entries.
            assertTrue(agent.relyingOn.isEmpty());
        }
        assertFalse(relying.retired);
    }
}
