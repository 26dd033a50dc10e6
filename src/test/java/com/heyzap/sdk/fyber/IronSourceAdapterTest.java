/*
 * Tests the IronSource adapter from the example setup, with one single-thread scheduled executor
 * as both background and UI executor. adapter() can replace the example configuration with
 * alternating key/value strings. That lets a test take away the app key or ad unit ids and check
 * the CONFIGURATION_ERROR text the start gives. Other tests cover the kept ad units, rewarded and
 * interstitial fill and show events, how interstitial load error codes map to failure reasons, and
 * GDPR consent. IronSource.loadError is static and is reset to 0 before each test.
 */
package com.heyzap.sdk.fyber;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.common.lifecycle.FetchStatus;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.MediationPlacement;
import com.heyzap.mediation.adapter.AdapterConfiguration;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.ironsource.mediationsdk.IronSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class IronSourceAdapterTest {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Activity activity;

    @Before
    public void setUp() {
        // The error-mapping test leaves loadError at its last code, and 0 is what the other tests
        // load with.
        IronSource.loadError = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    /**
     * keysAndValues alternate key, value; an odd count throws at i + 1. With no strings the
     * example configuration is kept. With strings, setUp replaces it with only those values and an
     * empty set.
     */
    private NetworkAdapter adapter(Context context, String... keysAndValues) {
        NetworkAdapter adapter = new AdapterRegistry(MediationExample.setUpAdapters(context, new HashMap<String, Set<String>>(), executor, executor)).get("iron_source");
        if (keysAndValues.length > 0) {
            Map<String, String> values = new HashMap<String, String>();
            for (int i = 0; i < keysAndValues.length; i += 2) values.put(keysAndValues[i], keysAndValues[i + 1]);
            adapter.setUp(new AdapterContext(context), new AdapterConfiguration(values, new HashSet<String>()), executor, executor);
        }
        return adapter;
    }

    private FetchStatus fetch(NetworkAdapter adapter, CreativeType creativeType) throws Exception {
        FetchOptions options = FetchOptions.builder("iron_source", creativeType, AuctionType.MONETIZATION).build();
        // Start runs before every fetch, so each helper call goes through the configuration checks
        // again.
        adapter.start(options);
        return adapter.fetch(options).get(5, SECONDS);
    }

    private AdDisplay show(NetworkAdapter adapter, AdUnit adUnit) {
        return adapter.show(new DisplayRequest(activity, new MediationPlacement(adUnit)), null);
    }

    @Test
    public void startFailsWithoutActivityAppIdOrUnitIds() throws Exception {
        // In order: an Application context, unit ids with no app_id, and app_id with no unit ids;
        // messages[i] is the expected text for adapters[i].
        NetworkAdapter[] adapters = {adapter(RuntimeEnvironment.getApplication()),
                adapter(activity, "incentivized_ad_unit_id", "r", "interstitial_ad_unit_id", "i"), adapter(activity, "app_id", "a")};
        String[] messages = {"Context is not an Activity", "No App Key", "No Iron Source Ad Units"};
        for (int i = 0; i < 3; i++) {
            assertTrue(fetch(adapters[i], CreativeType.STATIC).error.toString().startsWith("CONFIGURATION_ERROR: " + messages[i]));
        }
    }

    @Test
    public void oneUnitIdKeepsJustThatUnit() throws Exception {
        // Only the interstitial id is configured, so incentivized must not be configured or
        // fetchable.
        NetworkAdapter adapter = adapter(activity, "app_id", "a", "interstitial_ad_unit_id", "i");
        assertTrue(fetch(adapter, CreativeType.STATIC).success);
        assertEquals(EnumSet.of(AdUnit.INTERSTITIAL), adapter.getConfiguredAdUnits());
        assertFalse(adapter.isFetchable(new FetchRequest(AdUnit.INCENTIVIZED, "t", "t", null, AdUnit.INCENTIVIZED.creativeTypes())));
    }

    @Test
    public void rewardedFillsAtOnceAndShowRewards() throws Exception {
        // No strings given, so the example configuration is used.
        NetworkAdapter adapter = adapter(activity);
        assertTrue(fetch(adapter, CreativeType.INCENTIVIZED).success);
        AdDisplay display = show(adapter, AdUnit.INCENTIVIZED);
        assertTrue(display.displayEventFuture.get(5, SECONDS).success);
        assertTrue(display.incentiveResultFuture.get(5, SECONDS) && display.finishedFuture.get(5, SECONDS) && display.closeFuture.get(5, SECONDS));
    }

    @Test
    public void interstitialFillsAndShowReportsClickAndClose() throws Exception {
        NetworkAdapter adapter = adapter(activity);
        assertTrue(fetch(adapter, CreativeType.STATIC).success);
        AdDisplay display = show(adapter, AdUnit.INTERSTITIAL);
        assertTrue(display.displayEventFuture.get(5, SECONDS).success);
        assertTrue(display.clickEventFuture.get(5, SECONDS) && display.closeFuture.get(5, SECONDS));
    }

    @Test
    public void interstitialLoadFailureMapsErrorCode() throws Exception {
        // Parallel arrays: each code's expected reason sits at the same index, and 510 and 600
        // both expect UNKNOWN. A new adapter is built for every code, and the assertion message
        // names the code that failed.
        int[] codes = {501, 524, 520, 510, 508, 509, 600};
        FetchFailureReason[] reasons = {FetchFailureReason.CONFIGURATION_ERROR, FetchFailureReason.CONFIGURATION_ERROR, FetchFailureReason.NETWORK_ERROR,
                FetchFailureReason.UNKNOWN, FetchFailureReason.BAD_CREDENTIALS, FetchFailureReason.NO_FILL, FetchFailureReason.UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            IronSource.loadError = codes[i];
            assertEquals("code " + codes[i], reasons[i], fetch(adapter(activity), CreativeType.STATIC).error.reason);
        }
    }

    @Test
    public void consentZeroOrOneReachesSdk() {
        NetworkAdapter adapter = adapter(activity);
        IronSource.consent = null;
        // 2 is neither 0 nor 1, so consent stays null. The next checks unbox the Boolean, which
        // works because it has been set by then.
        adapter.setGdprConsent(2);
        assertNull(IronSource.consent);
        adapter.setGdprConsent(1);
        assertTrue(IronSource.consent);
        adapter.setGdprConsent(0);
        assertFalse(IronSource.consent);
    }
}
