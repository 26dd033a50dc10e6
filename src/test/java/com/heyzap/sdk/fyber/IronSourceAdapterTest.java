package com.heyzap.sdk.fyber;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import com.heyzap.common.lifecycle.*;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants.*;
import com.heyzap.mediation.*;
import com.heyzap.mediation.adapter.*;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.ironsource.mediationsdk.IronSource;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class IronSourceAdapterTest {
    private final ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();
    private Activity act;

    @Before
    public void setUp() {
        IronSource.loadError = 0;
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ex.shutdownNow();
    }

    private NetworkAdapter adapter(Context c, String... kv) {
        NetworkAdapter a = new AdapterRegistry(MediationExample.setUpAdapters(c, new HashMap<String, Map<String, String>>(), ex, ex)).get("iron_source");
        if (kv.length > 0) {
            Map<String, String> m = new HashMap<String, String>();
            for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
            a.setUp(new AdapterContext(c), new AdapterConfiguration(m, new HashSet<String>()), ex, ex);
        }
        return a;
    }

    private FetchStatus fetch(NetworkAdapter a, CreativeType t) throws Exception {
        FetchOptions o = FetchOptions.builder("iron_source", t, AuctionType.MONETIZATION).build();
        a.start(o);
        return a.fetch(o).get(5, SECONDS);
    }

    private AdDisplay show(NetworkAdapter a, AdUnit u) {
        return a.show(new DisplayRequest(act, new MediationPlacement(u)), null);
    }

    @Test
    public void startFailsWithoutActivityAppIdOrUnitIds() throws Exception {
        NetworkAdapter[] as = {adapter(RuntimeEnvironment.getApplication()),
                adapter(act, "incentivized_ad_unit_id", "r", "interstitial_ad_unit_id", "i"), adapter(act, "app_id", "a")};
        String[] msgs = {"Context is not an Activity", "No App Key", "No Iron Source Ad Units"};
        for (int i = 0; i < 3; i++) {
            assertTrue(fetch(as[i], CreativeType.STATIC).error.toString().startsWith("CONFIGURATION_ERROR: " + msgs[i]));
        }
    }

    @Test
    public void oneUnitIdKeepsJustThatUnit() throws Exception {
        NetworkAdapter a = adapter(act, "app_id", "a", "interstitial_ad_unit_id", "i");
        assertTrue(fetch(a, CreativeType.STATIC).success);
        assertEquals(EnumSet.of(AdUnit.INTERSTITIAL), a.getConfiguredAdUnits());
        assertFalse(a.isFetchable(new FetchRequest(AdUnit.INCENTIVIZED, "t", "t", null, AdUnit.INCENTIVIZED.creativeTypes())));
    }

    @Test
    public void rewardedFillsAtOnceAndShowRewards() throws Exception {
        NetworkAdapter a = adapter(act);
        assertTrue(fetch(a, CreativeType.INCENTIVIZED).success);
        AdDisplay d = show(a, AdUnit.INCENTIVIZED);
        assertTrue(d.displayEventFuture.get(5, SECONDS).success);
        assertTrue(d.incentiveResultFuture.get(5, SECONDS) && d.finishedFuture.get(5, SECONDS) && d.closeFuture.get(5, SECONDS));
    }

    @Test
    public void interstitialFillsAndShowReportsClickAndClose() throws Exception {
        NetworkAdapter a = adapter(act);
        assertTrue(fetch(a, CreativeType.STATIC).success);
        AdDisplay d = show(a, AdUnit.INTERSTITIAL);
        assertTrue(d.displayEventFuture.get(5, SECONDS).success);
        assertTrue(d.clickEventFuture.get(5, SECONDS) && d.closeFuture.get(5, SECONDS));
    }

    @Test
    public void interstitialLoadFailureMapsErrorCode() throws Exception {
        int[] codes = {501, 524, 520, 510, 508, 509, 600};
        FetchFailureReason[] reasons = {FetchFailureReason.CONFIGURATION_ERROR, FetchFailureReason.CONFIGURATION_ERROR, FetchFailureReason.NETWORK_ERROR,
                FetchFailureReason.UNKNOWN, FetchFailureReason.BAD_CREDENTIALS, FetchFailureReason.NO_FILL, FetchFailureReason.UNKNOWN};
        for (int i = 0; i < codes.length; i++) {
            IronSource.loadError = codes[i];
            assertEquals("code " + codes[i], reasons[i], fetch(adapter(act), CreativeType.STATIC).error.reason);
        }
    }

    @Test
    public void consentZeroOrOneReachesSdk() {
        NetworkAdapter a = adapter(act);
        IronSource.consent = null;
        a.setGdprConsent(2);
        assertNull(IronSource.consent);
        a.setGdprConsent(1);
        assertTrue(IronSource.consent);
        a.setGdprConsent(0);
        assertFalse(IronSource.consent);
    }
}
