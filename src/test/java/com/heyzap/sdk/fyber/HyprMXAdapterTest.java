/*
 * Tests the HyprMX adapter from the example setup, with one single-thread scheduled executor
 * serving as both the background and the UI executor. A fetch completes in two stages: the
 * adapter's queued executor work, then the tasks posted to the Robolectric main looper. pending()
 * stops after the first stage, so a test can check state before fetch() idles the looper. Tests
 * cover configuration failures, start completion, no fill, display events, a show after a failed
 * refetch, and consent mapping.
 */
package com.heyzap.sdk.fyber;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchOptions;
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
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class HyprMXAdapterTest {
    /**
     * Passed as both executors, so every adapter task runs in order on one thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final FetchOptions options = FetchOptions.builder("hyprmx", CreativeType.INCENTIVIZED, AuctionType.MONETIZATION).build();
    private Activity activity;

    @Before
    public void setUp() {
        // Reset because some tests turn fill off partway through.
        HyprMX.fill = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private NetworkAdapter adapter(Context context) {
        // Each call builds a new registry, and so a new adapter, for the given context. Passing
        // the Application context triggers the not-an-Activity failure.
        return new AdapterRegistry(MediationExample.setUpAdapters(context, new HashMap<String, Set<String>>(), executor, executor)).get("hyprmx");
    }

    private SettableFuture<FetchStatus> pending(NetworkAdapter adapter) throws Exception {
        adapter.start(options);
        SettableFuture<FetchStatus> fetch = adapter.fetch(options);
        // The empty task runs only after all work queued earlier on the single thread, so start
        // and fetch have had their executor turn. The fetch still waits on the main looper, as the
        // next test checks.
        executor.submit(new Runnable() { public void run() {} }).get(5, SECONDS);
        return fetch;
    }

    private FetchStatus fetch(NetworkAdapter adapter) throws Exception {
        SettableFuture<FetchStatus> fetch = pending(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        return fetch.get(5, SECONDS);
    }

    private AdDisplay show(NetworkAdapter adapter) {
        return adapter.show(new DisplayRequest(activity, new MediationPlacement(AdUnit.INCENTIVIZED)), null);
    }

    @Test
    public void startFailsWithoutActivityOrDistributorId() throws Exception {
        NetworkAdapter noId = adapter(activity);
        // An empty configuration map leaves this adapter with no distributor id.
        noId.setUp(new AdapterContext(activity), new AdapterConfiguration(new HashMap<String, String>(), new HashSet<String>()), executor, executor);
        // The failure's text is the reason name, a colon, then the message, so each check matches
        // a prefix.
        assertTrue(fetch(adapter(RuntimeEnvironment.getApplication())).error.toString().startsWith("CONFIGURATION_ERROR: Context is not an Activity"));
        assertTrue(fetch(noId).error.toString().startsWith("CONFIGURATION_ERROR: Distributor ID is missing"));
    }

    @Test
    public void startCompletesOnlyWhenInitializationCompletes() throws Exception {
        for (int i = 0; i < 30; i++) { // repeated: adapter fetch used to race the placement set at completion
            NetworkAdapter adapter = adapter(activity);
            SettableFuture<FetchStatus> fetch = pending(adapter);
            // Neither loaded nor done until the main looper is idled.
            assertFalse(adapter.isLoaded() || fetch.isDone());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fetch.get(5, SECONDS).success);
        }
    }

    @Test
    public void fetchWithoutFillFailsNoFill() throws Exception {
        HyprMX.fill = false;
        assertEquals(FetchFailureReason.NO_FILL, fetch(adapter(activity)).error.reason);
    }

    @Test
    public void showReportsShownRewardFinishedClosed() throws Exception {
        NetworkAdapter adapter = adapter(activity);
        fetch(adapter);
        AdDisplay display = show(adapter);
        assertTrue(display.displayEventFuture.get(5, SECONDS).success);
        // Reward, finished and close must all complete true.
        assertTrue(display.incentiveResultFuture.get(5, SECONDS) && display.finishedFuture.get(5, SECONDS) && display.closeFuture.get(5, SECONDS));
    }

    @Test
    public void displayErrorReachesDisplay() throws Exception {
        NetworkAdapter adapter = adapter(activity);
        fetch(adapter);
        HyprMX.fill = false;
        // Fill is switched off after a successful fetch, and the show's error message must be
        // NO_AD_LOADED.
        assertEquals("NO_AD_LOADED", show(adapter).displayEventFuture.get(5, SECONDS).errorMessage);
    }

    @Test
    public void showOfAnAdGoneSinceItsFetchIsNotReady() throws Exception {
        NetworkAdapter adapter = adapter(activity);
        fetch(adapter);
        HyprMX.fill = false;
        // The refetch fails, and the show must then return the NOT_READY constant instead of
        // showing the earlier ad.
        assertFalse(fetch(adapter).success);
        assertEquals(DisplayResult.NOT_READY, show(adapter).displayEventFuture.get(5, SECONDS));
    }

    @Test
    public void consentMapsToSdkStatus() {
        NetworkAdapter adapter = adapter(activity);
        for (int i = 0; i < 3; i++) { // 0 declined, 1 given, other unknown
            // i = 2 passes -1. The check indexes ConsentStatus.values(), so it depends on that
            // enum's declaration order matching 0, 1 and unknown.
            adapter.setGdprConsent(i < 2 ? i : -1);
            assertEquals(ConsentStatus.values()[i], HyprMX.INSTANCE.consentStatus);
        }
    }
}
