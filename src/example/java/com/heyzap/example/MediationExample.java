/*
 * Sets up the network adapters on a Robolectric Activity, runs a waterfall agent for one
 * interstitial request and shows whichever ad it returns. setUpAdapters gives each adapter its
 * configuration values and the shared executors, and newAgent wraps a fixed list of entries into a
 * waterfall and an agent. run() then waits on the agent's fetch result before printing each
 * entry's outcome. The adapters are set up before the agent starts, and the same adapter list
 * serves both the agent's registry and the lookup of the winner. Both executors are shut down at
 * the end.
 */
package com.heyzap.example;

import android.app.Activity;
import android.content.Context;

import com.heyzap.common.concurrency.ExecutorRunnable;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Provider;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.MediationPlacement;
import com.heyzap.mediation.adapter.AdapterConfiguration;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.agent.AgentContext;
import com.heyzap.mediation.agent.AgentLimits;
import com.heyzap.mediation.agent.ExchangeTimers;
import com.heyzap.mediation.agent.WaterfallAgent;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.mediation.settings.MediationHelper;
import com.heyzap.mediation.waterfall.Waterfall;
import com.heyzap.sdk.fyber.FyberAdapter;
import com.heyzap.sdk.fyber.HyprMXAdapter;
import com.heyzap.sdk.fyber.IronSourceAdapter;
import com.heyzap.sdk.fyber.MoPubAdapter;
import com.heyzap.sdk.fyber.TapjoyAdapter;
import com.heyzap.sdk.lifecycle.LifecycleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.ExchangeServer;
import standin.WaterfallServer;

/**
 * What an app does: sets up the five adapters and the exchange on its Activity, runs a
 * WaterfallAgent for an interstitial and shows the ad that won.
 * Run with: mvn -q test -Dtest=MediationExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {

    /** Each adapter set up with its configuration values, as the mediation settings give them. */
    public static List<NetworkAdapter> setUpAdapters(Context appContext, Map<String, Set<String>> biddingPlacements, ScheduledExecutorService executor, ExecutorService uiExecutor) {
        // Built from the Activity passed in by run(), so the adapters see it as the current
        // Activity from the start.
        AdapterContext context = new AdapterContext(appContext);
        List<NetworkAdapter> adapters = Arrays.<NetworkAdapter>asList(new FyberAdapter(), new HyprMXAdapter(), new IronSourceAdapter(),
                new MoPubAdapter(), new TapjoyAdapter(), new ExchangeServer());
        // Values are found by getName(), so each key here must equal the name its adapter reports.
        Map<String, Map<String, String>> values = new HashMap<String, Map<String, String>>();
        values.put("fyber_exchange", config("app_id", "fyber-app", "security_token", "fyber-token"));
        values.put("hyprmx", config("distributor_id", "hyprmx-distributor"));
        values.put("iron_source", config("app_id", "ironsource-app", "interstitial_ad_unit_id", "is-interstitial", "incentivized_ad_unit_id", "is-rewarded"));
        values.put("mopub", config("interstitial_ad_unit_id", "mopub-interstitial", "incentivized_ad_unit_id", "mopub-rewarded", "banner_ad_unit_id", "mopub-banner"));
        values.put("tapjoy", config("sdk_key", "tapjoy-key", "interstitial_placement_name", "tj-interstitial", "incentivized_placement_name", "tj-rewarded"));
        // An empty map: the exchange gets no configuration values.
        values.put("heyzap_exchange", config());
        for (NetworkAdapter adapter : adapters) {
            // A network missing from biddingPlacements gets an empty set, so isBiddingEnabled is
            // false for all of its placements.
            Set<String> bidding = biddingPlacements.get(adapter.getName());
            adapter.setUp(context, new AdapterConfiguration(values.get(adapter.getName()), bidding == null ? Collections.<String>emptySet() : bidding), executor, uiExecutor);
        }
        return adapters;
    }

    public static WaterfallAgent newAgent(List<NetworkAdapter> adapters, MediationHelper settings, ScheduledExecutorService executor, Waterfall.Entry... entries) {
        // The request allows both interstitial creative types, STATIC and VIDEO, so
        // FetchRequest.forEntry keeps the type of any STATIC or VIDEO entry.
        FetchRequest request = new FetchRequest(Constants.AdUnit.INTERSTITIAL, "default", "example", new HashMap<String, String>(),
                Constants.AdUnit.INTERSTITIAL.creativeTypes());
        final LifecycleManager lifecycle = new LifecycleManager();
        // Hands out the one LifecycleManager created above on every call.
        Provider<LifecycleManager> lifecycles = new Provider<LifecycleManager>() {
            @Override
            public LifecycleManager get() {
                return lifecycle;
            }
        };
        // Entries keep the order given; "interstitial_video" is the same name that run() enables
        // in MediationHelper.
        Waterfall waterfall = new Waterfall(Arrays.asList(entries), "interstitial_video", true);
        return new WaterfallAgent(new AgentContext(request, new AgentLimits(1, 1), 10), settings, lifecycles, new AdapterRegistry(adapters),
                new WaterfallServer(waterfall), ExecutorRunnable.ThreadConfig.EXECUTOR, new ExchangeTimers.TimerSpec(), executor);
    }

    public static Waterfall.Entry entry(String network, Constants.CreativeType creativeType) {
        // The id joins network and creative type, e.g. "x" with STATIC gives "x-STATIC"; the other
        // arguments are the same for every entry.
        return new Waterfall.Entry(network + "-" + creativeType, 1.0, network, creativeType, 5000, 1.0);
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and no arguments give an empty map.
     */
    private static Map<String, String> config(String... keysAndValues) {
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    @Test
    public void run() throws Exception {
        // setup() drives the Activity through create, start and resume, so adapters get a live
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One scheduled thread for timed and background work and one thread for UI work, shared by
        // every adapter; the scheduled one also goes to the agent.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
        // An empty bidding map turns bidding off for every network.
        List<NetworkAdapter> adapters = setUpAdapters(activity, new HashMap<String, Set<String>>(), executor, uiExecutor);
        MediationHelper settings = new MediationHelper(new HashSet<String>(Collections.singleton("interstitial_video")));

        WaterfallAgent agent = newAgent(adapters, settings, executor,
                entry("iron_source", Constants.CreativeType.STATIC), entry("mopub", Constants.CreativeType.STATIC),
                entry("tapjoy", Constants.CreativeType.STATIC), entry("heyzap_exchange", Constants.CreativeType.STATIC));
        // Fetches begin here; the get below blocks for at most 30 seconds and throws
        // TimeoutException if the agent has not finished by then.
        agent.start();
        WaterfallAgent.FetchResult result = agent.fetchResults.get(30, TimeUnit.SECONDS);

        for (Waterfall.Entry entry : agent.relyingOn) {
            // Entries are printed as failed, or with the winner label when they did not fail and
            // are not, by identity, the chosen config; the chosen one is printed after the loop.
            if (agent.hasFailed(entry)) {
                System.out.println("failed:       " + entry);
            } else if (entry != result.config) {
                System.out.println("winner:       " + entry);
            }
        }
        System.out.println("fetchResults: " + (result.isSuccess() ? result.config : "error: " + result.error));
        if (result.isSuccess()) {
            // A fresh registry over the same adapter list, looked up by the network name of the
            // chosen entry.
            NetworkAdapter winner = new AdapterRegistry(adapters).get(result.config.network);
            AdDisplay display = winner.show(new DisplayRequest(activity, new MediationPlacement(Constants.AdUnit.INTERSTITIAL)), null);
            // Waits up to 10 seconds for the display outcome.
            System.out.println("display:      " + display.displayEventFuture.get(10, TimeUnit.SECONDS));
            // Clicks and closes are read without waiting, so outcome prints "no" while a future is
            // still pending.
            System.out.println("clicked:      " + outcome(display.clickEventFuture));
            System.out.println("closed:       " + outcome(display.closeFuture));
        }
        // shutdownNow stops both threads so they do not keep the test JVM running.
        executor.shutdownNow();
        uiExecutor.shutdownNow();
    }

    private static Object outcome(Future<Boolean> future) throws Exception {
        // isDone keeps this from blocking; get on a done future still throws ExecutionException if
        // that future failed.
        return future.isDone() ? future.get() : "no";
    }
}
