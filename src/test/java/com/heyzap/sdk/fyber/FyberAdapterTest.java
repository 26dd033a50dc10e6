/*
 * Runs the FyberAdapter from the example mediation setup under Robolectric through fetch,
 * interstitial, rewarded and offer wall shows, virtual currency requests and GDPR consent. The
 * executor handed to the adapter keeps any delayed task in startTimer instead of scheduling it, so
 * a test decides when the adapter's start delay ends by running that task itself. setUp starts the
 * adapter before every test. A test that doesn't check the delay runs startTimer first, or lets
 * currency() run it. Fyber.fill is static and is reset in setUp because some tests turn it off.
 */
package com.heyzap.sdk.fyber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.ofw.OfferWallActivity;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.user.User;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchStatus;
import com.heyzap.example.MediationExample;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.mediation.MediationPlacement;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.sdk.ads.FyberOfferWallWrapperActivity;
import com.heyzap.sdk.ads.FyberRewardedWrapperActivity;
import com.heyzap.sdk.ads.OfferWall;
import com.heyzap.sdk.ads.OfferWall.VirtualCurrencyErrorResponse.ErrorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class FyberAdapterTest {
    // Holds the start timer instead of waiting its six seconds; the test fires it.
    // (execute and submit pass here with no delay.)
    private Runnable startTimer;
    /**
     * Delay of the held timer in whole seconds, from unit.toSeconds, so a delay given in
     * milliseconds still reads as seconds; the first test expects 6.
     */
    private long startDelay;
    /**
     * Only the Runnable overload of schedule is overridden. A zero delay runs on the real single
     * worker thread. Any positive delay is stored in startTimer and null is returned, so no future
     * exists for it. A second delayed call would overwrite the first stored task.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            if (delay == 0) {
                return super.schedule(command, 0, unit);
            }
            startTimer = command;
            startDelay = unit.toSeconds(delay);
            return null;
        }
    };
    /**
     * UI work gets its own single thread; tearDown shuts down both executors.
     */
    private final ExecutorService uiExecutor = Executors.newSingleThreadExecutor();
    private Activity activity;
    private FyberAdapter fyber;

    @Before
    public void setUp() {
        // Reset because a test can end with fill off, for example the currency test.
        Fyber.fill = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Adapters are built for this activity with the two test executors, and the one registered
        // as "fyber_exchange" is cast to the concrete type so its currency and consent calls can
        // be reached.
        fyber = (FyberAdapter) new AdapterRegistry(MediationExample.setUpAdapters(activity,
                new HashMap<String, Set<String>>(), executor, uiExecutor)).get("fyber_exchange");
        // The start's delayed task lands in startTimer here, so startDelay is already set when a
        // test body runs.
        fyber.start(options(CreativeType.STATIC));
    }

    @After
    public void tearDown() {
        // A startTimer that was never run is simply dropped with the executor.
        executor.shutdownNow();
        uiExecutor.shutdownNow();
    }

    /**
     * Only the creative type varies between fetches; the network name and monetization auction
     * stay fixed.
     */
    private static FetchOptions options(CreativeType type) {
        return FetchOptions.builder("fyber_exchange", type, AuctionType.MONETIZATION).build();
    }

    private FetchStatus fetch(CreativeType type) throws Exception {
        // Waits at most five seconds, so calling this before startTimer has run fails the test
        // with a TimeoutException.
        return fyber.fetch(options(type)).get(5, TimeUnit.SECONDS);
    }

    private AdDisplay show(AdUnit unit, DisplayRequest request) {
        // A null request builds a default one for the unit on the test activity; the offer wall
        // test passes its own so it can carry options.
        return fyber.show(request == null ? new DisplayRequest(activity, new MediationPlacement(unit)) : request, null);
    }

    /**
     * Success and error responses go into one future, so each caller casts to the response type it
     * expects and a wrong type fails with a ClassCastException.
     */
    private Object currency(String id) throws Exception {
        final SettableFuture<Object> answer = SettableFuture.create();
        fyber.requestVirtualCurrency(new OfferWall.VirtualCurrencyCallback() {
            @Override
            public void onSuccess(OfferWall.VirtualCurrencyResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(OfferWall.VirtualCurrencyErrorResponse response) {
                answer.set(response);
            }
        }, id);
        // The first request must not be answered before the start timer fires.
        if (startTimer != null) {
            // The empty task can only run after everything queued earlier on the one worker
            // thread. Once it finishes, the request's queued work has run, and the answer still
            // being pending shows that it waits for the timer.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get(5, TimeUnit.SECONDS);
            assertFalse(answer.isDone());
            startTimer.run();
            // Cleared so later requests in the same test skip the pending check.
            startTimer = null;
        }
        return answer.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void interstitialWaitsForStartShowsAndFreesItsSpotOnCloseAndNoFill() throws Exception {
        SettableFuture<FetchStatus> first = fyber.fetch(options(CreativeType.STATIC));
        try {
            // 300 ms is far below the 6 s delay, and the timer is held anyway, so a timeout is the
            // expected path.
            first.get(300, TimeUnit.MILLISECONDS);
            fail("fetched before the start delay");
        } catch (TimeoutException expected) {
        }
        assertEquals(6, startDelay);
        startTimer.run();
        assertTrue(first.get(5, TimeUnit.SECONDS).success);
        AdDisplay display = show(AdUnit.INTERSTITIAL, null);
        assertTrue(display.displayEventFuture.get(5, TimeUnit.SECONDS).success);
        assertTrue(display.clickEventFuture.get(5, TimeUnit.SECONDS));
        assertTrue(display.closeFuture.get(5, TimeUnit.SECONDS));
        // A no-fill fetch must report NO_FILL. With fill restored, the next fetch succeeds again.
        Fyber.fill = false;
        assertEquals(FetchFailureReason.NO_FILL, fetch(CreativeType.STATIC).error.reason);
        Fyber.fill = true;
        assertTrue(fetch(CreativeType.STATIC).success);
    }

    @Test
    public void rewardedRunsTheSdkActivityThroughTheWrapperAndRewardsOnlyAFinishedVideo() throws Exception {
        startTimer.run();
        // Three rounds: round 0 ends with a finished video and round 1 with an aborted one. Round
        // 2 turns on activity checking, expects an INTERNAL display failure and a finishing
        // wrapper, then returns.
        for (int attempt = 0; attempt < 3; attempt++) {
            assertTrue(fetch(CreativeType.INCENTIVIZED).success);
            AdDisplay display = show(AdUnit.INCENTIVIZED, null);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(FyberRewardedWrapperActivity.class.getName(), started.getComponent().getClassName());
            // This id must reach the SDK activity unchanged, which round 0 and round 1 check
            // against the wrapper's started intent.
            String requestId = started.getStringExtra(RewardedVideoActivity.EXTRA_REQUEST_ID);
            assertNotNull(requestId);
            // With checking on, Robolectric throws when an activity it cannot resolve is started.
            // Only round 2 turns it on.
            shadowOf(activity.getApplication()).checkActivities(attempt == 2);
            Activity wrapper = Robolectric.buildActivity(FyberRewardedWrapperActivity.class, started).setup().get();
            if (attempt == 2) {
                assertEquals(FetchFailureReason.INTERNAL, display.displayEventFuture.get(5, TimeUnit.SECONDS).reason);
                assertTrue(wrapper.isFinishing());
                return;
            }
            // The wrapper starts the SDK activity for a result as soon as it is set up.
            Intent sdk = shadowOf(wrapper).getNextStartedActivityForResult().intent;
            assertEquals(RewardedVideoActivity.class.getName(), sdk.getComponent().getClassName());
            assertEquals(requestId, sdk.getStringExtra(RewardedVideoActivity.EXTRA_REQUEST_ID));
            assertTrue(display.displayEventFuture.get(5, TimeUnit.SECONDS).success);
            // Close waits for the SDK activity's result, not for the display event.
            assertFalse(display.closeFuture.isDone());
            String status = attempt == 0 ? RewardedVideoActivity.STATUS_FINISHED : RewardedVideoActivity.STATUS_ABORTED;
            shadowOf(wrapper).receiveResult(sdk, Activity.RESULT_OK,
                    new Intent().putExtra(RewardedVideoActivity.EXTRA_ENGAGEMENT_STATUS, status));
            // Only STATUS_FINISHED rewards: round 0 expects true and round 1 expects false, yet
            // both still close.
            assertEquals(attempt == 0, display.incentiveResultFuture.get(5, TimeUnit.SECONDS));
            assertTrue(display.closeFuture.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void offerWallStartsTheWrapperWithCloseOnRedirect() throws Exception {
        startTimer.run();
        assertTrue(fetch(CreativeType.OFFERWALL).success);
        DisplayRequest request = new DisplayRequest(activity, new MediationPlacement(AdUnit.OFFERWALL));
        request.offerWallOptions = new OfferWall.OfferWallOptions();
        // This option has to become the boolean extra checked on the wrapper intent below.
        request.offerWallOptions.closeOnRedirect = true;
        AdDisplay display = show(AdUnit.OFFERWALL, request);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FyberOfferWallWrapperActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY", false));
        Activity wrapper = Robolectric.buildActivity(FyberOfferWallWrapperActivity.class, started).setup().get();
        Intent sdk = shadowOf(wrapper).getNextStartedActivityForResult().intent;
        assertEquals(OfferWallActivity.class.getName(), sdk.getComponent().getClassName());
        assertTrue(display.displayEventFuture.get(5, TimeUnit.SECONDS).success);
        assertFalse(display.closeFuture.isDone());
        // A result with no data intent still completes close.
        shadowOf(wrapper).receiveResult(sdk, Activity.RESULT_OK, null);
        assertTrue(display.closeFuture.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void virtualCurrencyAnswersAfterTheStartDelayAndMapsErrors() throws Exception {
        // A finished video credits ten coins, which the next currency request claims.
        Robolectric.buildActivity(RewardedVideoActivity.class,
                new Intent().putExtra(RewardedVideoActivity.EXTRA_REQUEST_ID, "r")).setup();
        // A null id is used for the first request. This test never runs startTimer itself, so
        // currency() checks that the answer waits and then runs the timer.
        OfferWall.VirtualCurrencyResponse coins = (OfferWall.VirtualCurrencyResponse) currency(null);
        assertEquals("T1 coins Coins 10.0", coins.latestTransactionId + " " + coins.currencyId + " "
                + coins.currencyName + " " + coins.deltaOfCoins);
        // A blank id and an unknown id give different error types; the expected code strings are
        // compared as given.
        assertError(ErrorType.ERROR_OTHER, "INVALID_CURRENCY_ID", " ");
        assertError(ErrorType.SERVER_RETURNED_ERROR, "UNKNOWN_CURRENCY", "gems");
        Fyber.fill = false;
        // With fill off, the request expects SERVER_UNREACHABLE reported as ERROR_BAD_REQUEST.
        assertError(ErrorType.ERROR_BAD_REQUEST, "SERVER_UNREACHABLE", "coins");
    }

    private void assertError(ErrorType type, String code, String id) throws Exception {
        OfferWall.VirtualCurrencyErrorResponse error = (OfferWall.VirtualCurrencyErrorResponse) currency(id);
        assertEquals(type, error.errorType);
        assertEquals(code, error.errorCode);
    }

    @Test
    public void consentPassesOneAndZeroAndLeavesMinusOneUnset() {
        // -1 leaves the earlier TRUE in place, and only 0 switches it to FALSE.
        fyber.setGdprConsent(1);
        assertEquals(Boolean.TRUE, User.getGdprConsent());
        fyber.setGdprConsent(-1);
        assertEquals(Boolean.TRUE, User.getGdprConsent());
        fyber.setGdprConsent(0);
        assertEquals(Boolean.FALSE, User.getGdprConsent());
    }
}
