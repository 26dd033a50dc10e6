package com.heyzap.mediation.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.mediation.settings.MediationHelper;
import com.heyzap.mediation.waterfall.Waterfall;
import com.ironsource.mediationsdk.IronSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        IronSource.fill = true;
        ExchangeServer.fill = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapters = MediationExample.setUpAdapters(activity, new HashMap<String, Map<String, String>>(), executor, uiExecutor);
        settings = new MediationHelper(Collections.singleton("interstitial_video"));
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        uiExecutor.shutdownNow();
    }

    @Test
    public void waterfallFillPassesTheWinnerToTheExchange() throws Exception {
        IronSource.fill = false;
        Waterfall.Entry ironSource = MediationExample.entry("iron_source", Constants.CreativeType.STATIC);
        Waterfall.Entry mopub = MediationExample.entry("mopub", Constants.CreativeType.STATIC);
        Waterfall.Entry exchange = MediationExample.entry("heyzap_exchange", Constants.CreativeType.STATIC);
        WaterfallAgent agent = MediationExample.newAgent(adapters, settings, executor, ironSource, mopub, exchange);

        agent.start();
        WaterfallAgent.FetchResult result = agent.fetchResults.get(30, TimeUnit.SECONDS);

        assertTrue(agent.hasFailed(ironSource));
        assertTrue(agent.relyingOn.contains(mopub));
        ExchangeServer exchangeServer = (ExchangeServer) new AdapterRegistry(adapters).get("heyzap_exchange");
        assertEquals("mopub", exchangeServer.lastFetch.winnerNetwork);
        assertSame(exchange, result.config);
    }
}
