package com.heyzap.sdk.fyber;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.*;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants.*;
import com.heyzap.mediation.*;
import com.heyzap.mediation.adapter.*;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.hyprmx.android.sdk.consent.ConsentStatus;
import com.hyprmx.android.sdk.core.HyprMX;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HyprMXAdapterTest {
    private final ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();
    private final FetchOptions opts = FetchOptions.builder("hyprmx", CreativeType.INCENTIVIZED, AuctionType.MONETIZATION).build();
    private Activity act;

    @Before
    public void setUp() {
        HyprMX.fill = true;
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        ex.shutdownNow();
    }

    private NetworkAdapter adapter(Context c) {
        return new AdapterRegistry(MediationExample.setUpAdapters(c, new HashMap<String, Map<String, String>>(), ex, ex)).get("hyprmx");
    }

    private SettableFuture<FetchStatus> pending(NetworkAdapter a) throws Exception {
        a.start(opts);
        SettableFuture<FetchStatus> f = a.fetch(opts);
        ex.submit(new Runnable() { public void run() {} }).get(5, SECONDS);
        return f;
    }

    private FetchStatus fetch(NetworkAdapter a) throws Exception {
        SettableFuture<FetchStatus> f = pending(a);
        shadowOf(Looper.getMainLooper()).idle();
        return f.get(5, SECONDS);
    }

    private AdDisplay show(NetworkAdapter a) {
        return a.show(new DisplayRequest(act, new MediationPlacement(AdUnit.INCENTIVIZED)), null);
    }

    @Test
    public void startFailsWithoutActivityOrDistributorId() throws Exception {
        NetworkAdapter noId = adapter(act);
        noId.setUp(new AdapterContext(act), new AdapterConfiguration(new HashMap<String, String>(), new HashSet<String>()), ex, ex);
        assertTrue(fetch(adapter(RuntimeEnvironment.getApplication())).error.toString().startsWith("CONFIGURATION_ERROR: Context is not an Activity"));
        assertTrue(fetch(noId).error.toString().startsWith("CONFIGURATION_ERROR: Distributor ID is missing"));
    }

    @Test
    public void startCompletesOnlyWhenInitializationCompletes() throws Exception {
        for (int i = 0; i < 30; i++) { // repeated: a fetch used to race the placement set at completion
            NetworkAdapter a = adapter(act);
            SettableFuture<FetchStatus> f = pending(a);
            assertFalse(a.isLoaded() || f.isDone());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(f.get(5, SECONDS).success);
        }
    }

    @Test
    public void fetchWithoutFillFailsNoFill() throws Exception {
        HyprMX.fill = false;
        assertEquals(FetchFailureReason.NO_FILL, fetch(adapter(act)).error.reason);
    }

    @Test
    public void showReportsShownRewardFinishedClosed() throws Exception {
        NetworkAdapter a = adapter(act);
        fetch(a);
        AdDisplay d = show(a);
        assertTrue(d.displayEventFuture.get(5, SECONDS).success);
        assertTrue(d.incentiveResultFuture.get(5, SECONDS) && d.finishedFuture.get(5, SECONDS) && d.closeFuture.get(5, SECONDS));
    }

    @Test
    public void displayErrorReachesDisplay() throws Exception {
        NetworkAdapter a = adapter(act);
        fetch(a);
        HyprMX.fill = false;
        assertEquals("NO_AD_LOADED", show(a).displayEventFuture.get(5, SECONDS).errorMessage);
    }

    @Test
    public void consentMapsToSdkStatus() {
        NetworkAdapter a = adapter(act);
        for (int i = 0; i < 3; i++) { // 0 declined, 1 given, other unknown
            a.setGdprConsent(i < 2 ? i : -1);
            assertEquals(ConsentStatus.values()[i], HyprMX.INSTANCE.consentStatus);
        }
    }
}
