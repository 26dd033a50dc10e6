/*
 * Adapts the Fyber SDK to the mediation NetworkAdapter contract. It fetches interstitials,
 * rewarded videos and offer walls, and wraps each ad in a CachedAd whose show returns an
 * AdDisplay; SDK or wrapper-activity callbacks later fill that AdDisplay's display, click, close
 * and incentive futures. onInit must run first, since it reads configuration and builds the
 * queues. onStart then starts the SDK and, six seconds later, completes initFuture, which gates
 * every fetch and currency request. An interstitial or rewarded fetch waits for a spot in its own
 * cache queue, then claims a spot in the shared request queue that is released when the fetch
 * result completes. The cache-spot handle is released on fetch failure, or later when the shown ad
 * closes or fails.
 */
package com.heyzap.sdk.fyber;

import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.Ad;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAd;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.ads.interstitials.InterstitialAdListener;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.AdRequestCallback;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.user.User;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.QueueHandle;
import com.heyzap.common.concurrency.SerialQueue;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdEventListener;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.display.DisplayRequest;
import com.heyzap.sdk.ads.FyberOfferWallWrapperActivity;
import com.heyzap.sdk.ads.FyberRewardedWrapperActivity;
import com.heyzap.sdk.ads.OfferWall;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class FyberAdapter extends NetworkAdapter {

	/**
	 * Read from the "app_id" configuration value in onInit and passed to the SDK in onStart,
	 * together with securityToken.
	 */
	private String appId;
	private String securityToken;

	/**
	 * Null until the first setGdprConsent call, which creates it and stores whether the running
	 * SDK version is at least 8.21.0.
	 */
	private AtomicBoolean gdprSupported;

	/**
	 * Completed with null only by the timer scheduled in onStart; fetchAd and
	 * requestVirtualCurrency both attach their work as listeners on it.
	 */
	private SettableFuture<Void> initFuture = SettableFuture.create();

	// Shared by interstitial and rewarded fetches.
	SerialQueue requestQueue;

	// One cache spot per ad type; a spot is held until the fetched ad is done.
	SerialQueue interstitialCache;
	SerialQueue rewardedCache;

	@Override
	public final Boolean isSdkAvailable() {
		// Availability is decided by whether the SDK's entry class can be loaded, without touching
		// the SDK itself.
		return Utils.classExists("com.fyber.Fyber");
	}

	@Override
	public final String getSdkVersion() {
		return Fyber.RELEASE_VERSION_STRING;
	}

	@Override
	protected final SettableFuture<FetchResult> fetchAd(final FetchOptions request) {
		Logger.debug("FyberAdapter - fetch - " + request.creativeType);

		// Returned at once. It is completed later through forward from a per-type future, or
		// directly with CONFIGURATION_ERROR in the default branch.
		final SettableFuture<FetchResult> result = SettableFuture.create();

		// Every fetch waits for initFuture, so no request reaches the SDK before onStart's timer
		// fires; fetches made before onStart never run until it does.
		FutureUtils.allOf(Collections.singletonList(initFuture), executor).addListener(new Runnable() {
			@Override
			public void run() {
				// The cases mirror getAdUnitsForCreativeType: STATIC is the interstitial,
				// INCENTIVIZED the rewarded video and OFFERWALL the offer wall.
				switch (request.creativeType) {
					case STATIC: {
						// The SDK request is made only after this type's cache spot is granted;
						// the listener runs on uiExecutor.
						final SettableFuture<QueueHandle> interstitialCached = interstitialCache.enqueue();
						interstitialCached.addListener(new Runnable() {
							@Override
							public void run() {
								// Immediately claim a spot in the request queue.
								QueueHandle requestHandle = FutureUtils.link(requestQueue.enqueue(), new QueueHandle());
								// Because release is tied to result, the request-queue spot frees
								// on success and on failure alike, so the next interstitial or
								// rewarded request can start.
								requestHandle.releaseWhen(result, executor);

								// Tie the interstitial cache spot to a handle passed to the ad callback.
								QueueHandle h2 = FutureUtils.link(interstitialCached, new QueueHandle());

								final SettableFuture<FetchResult> interstitialResult = SettableFuture.create();

								// Every method of the RequestCallback passed to create is empty;
								// the fetch outcome reaches interstitialResult only through the
								// InterstitialRequestCallback attached by withCallback below.
								InterstitialRequester requester = InterstitialRequester.create(new RequestCallback() {
									@Override
									public void onAdAvailable(Intent intent) {
									}

									@Override
									public void onAdNotAvailable(AdFormat adFormat) {
									}

									@Override
									public void onRequestError(RequestError requestError) {
									}
								});
								requester.withCallback(new InterstitialRequestCallback(h2, interstitialResult));
								requester.request(contextReference.context);

								// Completing result here also triggers the releaseWhen above,
								// freeing the request-queue spot.
								FutureUtils.forward(interstitialResult, result, executor);
							}
						}, uiExecutor);
						break;
					}
					case INCENTIVIZED: {
						// This uses its own cache queue, separate from interstitialCache, so a
						// pending interstitial spot does not hold up rewarded fetches; the two
						// share only requestQueue.
						final SettableFuture<QueueHandle> rewardedAd = rewardedCache.enqueue();
						rewardedAd.addListener(new Runnable() {
							@Override
							public void run() {
								// Immediately claim a spot in the request queue.
								QueueHandle requestHandle = FutureUtils.link(requestQueue.enqueue(), new QueueHandle());
								requestHandle.releaseWhen(result, executor);

								// Tie the rewarded cache spot to a handle passed to the ad callback.
								final QueueHandle h2 = FutureUtils.link(rewardedAd, new QueueHandle());

								final SettableFuture<FetchResult> rewardedResult = SettableFuture.create();

								RewardedVideoRequester.create(new RequestCallback() {

									@Override
									public void onAdAvailable(Intent intent) {
										Logger.debug(getClass() + " onAdAvailable");
										// On success h2 is not released here. RewardedAdInstance
										// keeps it until the wrapper activity reports a hide or a
										// failed show.
										rewardedResult.set(new FetchResult(new RewardedAdInstance(h2, intent)));
									}

									@Override
									public void onAdNotAvailable(AdFormat adFormat) {
										Logger.debug(getClass() + "onAdNotAvailable - " + adFormat);
										rewardedResult.set(
												new FetchResult(
														new FetchFailure(FetchFailureReason.NO_FILL, "not available")
												)
										);
										// The cache spot is released after the failure is
										// recorded, so the next rewarded fetch waiting on
										// rewardedCache can go ahead.
										h2.release();
									}

									@Override
									public void onRequestError(RequestError requestError) {
										Logger.debug(getClass() + "onRequestError - " + requestError.getDescription());
										rewardedResult.set(
												new FetchResult(
														new FetchFailure(FetchFailureReason.INTERNAL, requestError.getDescription())
												)
										);
										h2.release();
									}
								}).request(contextReference.context);

								FutureUtils.forward(rewardedResult, result, executor);
							}
						}, uiExecutor);
						break;
					}

					case OFFERWALL: {
						Logger.debug("FyberAdapter - fetchOfferWall");
						SettableFuture<FetchResult> offerWallResult = SettableFuture.create();
						// The offer wall claims no cache or request-queue spot; the fresh
						// QueueHandle is linked to no queue, so its later release frees nothing
						// others wait on.
						OfferWallRequester.create(new OfferWallRequestCallback(offerWallResult, new QueueHandle()))
								.request(contextReference.context);
						FutureUtils.forward(offerWallResult, result, executor);
						break;

					}
					default:
						// Any creative type other than the three above fails without a request
						// reaching the SDK.
						result.set(
								new FetchResult(
										new FetchFailure(FetchFailureReason.CONFIGURATION_ERROR, "not supported")
								)
						);

				}
			}
		}, uiExecutor);

		return result;
	}

	@Override
	public final void onInit() {
		// Both values are only stored here; they are first used when onStart calls Fyber.with.
		appId = configuration.getValue("app_id");
		securityToken = configuration.getValue("security_token");
		// The queues are created here, so onInit must run before any fetch uses them.
		interstitialCache = new SerialQueue(executor);
		rewardedCache = new SerialQueue(executor);
		requestQueue = new SerialQueue(executor);
	}

	@Override
	protected final void onStart() {
		// The two notify flags set to false switch off the SDK's own user notices on completion
		// and on reward.
		Fyber.with(appId, contextReference.context)
				.withSecurityToken(securityToken)
				.start()
				.notifyUserOnCompletion(false)
				.notifyUserOnReward(false)
		;

		// Fetches wait on initFuture, which completes six seconds after start.
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				// The delay is fixed and the set is unconditional, so initFuture completes six
				// seconds after onStart whether or not the SDK start succeeded.
				initFuture.set(null);
			}
		}, 6, TimeUnit.SECONDS);
	}

	@Override
	public final EnumSet<AdUnit> getSupportedAdUnits() {
		return EnumSet.of(AdUnit.INTERSTITIAL, AdUnit.INCENTIVIZED, AdUnit.OFFERWALL);
	}

	@Override
	public final EnumSet<AdUnit> getConfiguredAdUnits() {
		// Configured units always equal supported units, so all three count as configured whatever
		// the configuration holds.
		return getSupportedAdUnits();
	}

	@Override
	public final EnumSet<AdUnit> getAdUnitsForCreativeType(CreativeType creativeType) {
		switch (creativeType) {
			case STATIC:
				return EnumSet.of(AdUnit.INTERSTITIAL);
			case INCENTIVIZED:
				return EnumSet.of(AdUnit.INCENTIVIZED);
			case OFFERWALL:
				return EnumSet.of(AdUnit.OFFERWALL);
			default:
				// Mapping to an empty set matches fetchAd's default branch, which fails the same
				// creative types.
				return EnumSet.noneOf(AdUnit.class);
		}
	}

	// OfferWall
	final public void requestVirtualCurrency(final OfferWall.VirtualCurrencyCallback callback, final String currencyID) {
		// Currency requests also wait for the six-second init delay; unlike fetches they run on
		// executor, not uiExecutor.
		initFuture.addListener(new Runnable() {
			@Override
			public void run() {
				VirtualCurrencyRequester requester;

				// Results, success or error, go through OfferWallCurrencyCallback to the caller's
				// OfferWall callback.
				requester = VirtualCurrencyRequester.create(new OfferWallCurrencyCallback(callback));
				// With a null currencyID, no currency id is set on the request.
				if (currencyID != null) {
					requester = requester.forCurrencyId(currencyID);
				}
				requester.request(contextReference.context);
			}
		}, executor);
	}

	@Override
	public final List<String> getRequiredPermissions() {
		// Both permissions are needed for the SDK's network requests.
		return Arrays.asList(
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.INTERNET"
		);
	}

	@Override
	public final List<String> getRequiredActivities() {
		return Arrays.asList("com.fyber.ads.interstitials.InterstitialActivity");
	}

	@Override
	public final String getDisplayName() {
		return "Fyber Exchange";
	}

	@Override
	public final String getName() {
		return "fyber_exchange";
	}

	@Override
	public final boolean isExperimental() {
		return false;
	}

	@Override
	public final void setGdprConsent(int gdprConsent) {
		// The fixed locale keeps the formatted debug message independent of device settings.
		Locale locale = Locale.ENGLISH;
		Logger.debug(String.format(locale, "Fyber SDK v%s called with gdprConsent = %s", Fyber.RELEASE_VERSION_STRING, gdprConsent));

		// The version check runs only on the first call; later calls reuse the stored answer. For
		// example, a version of 8.21.0 or later stores true, while an 8.20 version stores false,
		// and every call then logs the warning below.
		if (this.gdprSupported == null) {
			this.gdprSupported = new AtomicBoolean(false);
			this.gdprSupported.set(Utils.isVersionAtLeast(Fyber.RELEASE_VERSION_STRING, "8.21.0"));
		}
		if (this.gdprSupported.get()) {
			// -1 leaves the consent unset; 1 grants it.
			if (gdprConsent != -1) {
				// Only 1 grants consent; any other value besides -1, for example 0, passes false
				// and so records consent as refused.
				User.setGdprConsent(gdprConsent == 1, contextReference.context);
			}
		} else {
			Logger.warn(String.format(
					Locale.ENGLISH,
					"This version of Fyber SDK - v%s - is not supporting GDPR yet.\nPlease update to 8.21.+",
					Fyber.RELEASE_VERSION_STRING
			));
		}
	}

	/**
	 * Translates the SDK's virtual-currency results into OfferWall types for the caller's
	 * callback, which is held unchanged for the life of one request.
	 */
	private static final class OfferWallCurrencyCallback implements VirtualCurrencyCallback {
		private final OfferWall.VirtualCurrencyCallback callback;

		private OfferWallCurrencyCallback(final OfferWall.VirtualCurrencyCallback callback) {this.callback = callback;}

		@Override
		public void onError(final VirtualCurrencyErrorResponse response) {
			OfferWall.VirtualCurrencyErrorResponse.ErrorType type;
			// The three named SDK errors map to the same-named OfferWall types; any other value
			// becomes ERROR_OTHER.
			switch (response.getError()) {
				case ERROR_INVALID_RESPONSE:
					type = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE;
					break;

				case ERROR_INVALID_RESPONSE_SIGNATURE:
					type = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE_SIGNATURE;
					break;

				case SERVER_RETURNED_ERROR:
					type = OfferWall.VirtualCurrencyErrorResponse.ErrorType.SERVER_RETURNED_ERROR;
					break;

				default:
					type = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_OTHER;
					break;
			}

			// The error code and message pass through unchanged; only the error type is
			// translated.
			OfferWall.VirtualCurrencyErrorResponse r = new OfferWall.VirtualCurrencyErrorResponse(type, response.getErrorCode(), response.getErrorMessage());

			callback.onError(r);
		}

		@Override
		public void onSuccess(final VirtualCurrencyResponse response) {
			// Copies the transaction id, currency id, currency name and coin delta one to one.
			OfferWall.VirtualCurrencyResponse r = new OfferWall.VirtualCurrencyResponse(response.getLatestTransactionId(), response.getCurrencyId(), response.getCurrencyName(), response.getDeltaOfCoins());
			callback.onSuccess(r);
		}

		@Override
		public void onRequestError(final RequestError requestError) {
			// Every request-level error becomes ERROR_BAD_REQUEST, with the error's toString in
			// the code slot and its description as the message.
			callback.onError(new OfferWall.VirtualCurrencyErrorResponse(OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_BAD_REQUEST, requestError.toString(), requestError.getDescription()));
		}
	}

	/**
	 * Completes a single interstitial fetch. On success it hands completion to the ad instance, so
	 * the cache spot outlives the fetch; on failure it releases the spot at once.
	 */
	private final class InterstitialRequestCallback implements AdRequestCallback {
		private final QueueHandle completion;
		private SettableFuture<FetchResult> fetchResult;

		InterstitialRequestCallback(QueueHandle completion, SettableFuture<FetchResult> fetchResult) {
			this.completion = completion;
			this.fetchResult = fetchResult;
		}

		@Override
		public void onAdAvailable(Ad ad) {
			Logger.debug(getClass() + " onAdAvailable");
			// The cast relies on this callback being attached only to the InterstitialRequester
			// built in fetchAd.
			InterstitialAd interstitialAd = (InterstitialAd) ad;

			fetchResult.set(new FetchResult(new InterstitialAdInstance(interstitialAd, completion)));
		}

		@Override
		public void onAdNotAvailable(AdFormat adFormat) {
			fetchResult.set(
					new FetchResult(
							new FetchFailure(FetchFailureReason.NO_FILL, "no fill")
					)
			);
			Logger.debug(getClass() + "onAdNotAvailable - " + adFormat);
			completion.release();
		}

		@Override
		public void onRequestError(RequestError requestError) {
			fetchResult.set(
					new FetchResult(
							new FetchFailure(FetchFailureReason.INTERNAL, requestError.getDescription())
					)
			);
			Logger.debug(getClass() + "onRequestError - " + requestError.getDescription());
			completion.release();
		}
	}


	/**
	 * Holds one fetched interstitial and turns the SDK's listener events into AdDisplay futures.
	 * completion, and with it the interstitial cache spot, is released on close or on error.
	 */
	public final class InterstitialAdInstance implements InterstitialAdListener, CachedAd {
		final InterstitialAd interstitialAd;
		/**
		 * One AdDisplay per instance: show returns this same object, and the listener methods
		 * below complete its futures.
		 */
		final AdDisplay adResult = new AdDisplay(new MediationAdImpressionData(AdUnit.INTERSTITIAL));
		private final QueueHandle completion;
		/**
		 * Set once the ad is shown, so that a later error counts as a close.
		 */
		public boolean shown = false;

		InterstitialAdInstance(final InterstitialAd interstitialAd, QueueHandle completion) {
			this.interstitialAd = interstitialAd;
			this.completion = completion;
		}

		@Override
		public AdDisplay show(final DisplayRequest request, final AdapterContext adUnitConfig, final AdEventListener lifecycle) {

			// Setting the InterstitialAdListener provides Event Callbacks
			interstitialAd
					.withListener(this)
					.start(request.activity);

			// This returns before any event; display, click and close arrive later through the
			// listener methods on this instance.
			return adResult;
		}

		@Override
		public void onAdError(InterstitialAd interstitialAd, final String message) {
			// After the ad has been shown an error counts as a close.
			if (shown) {
				adResult.closeFuture.set(true);
			} else {
				// Before a show, the error becomes a failed display that carries the SDK's message
				// with an INTERNAL reason.
				adResult.displayEventFuture.set(new DisplayResult(message, FetchFailureReason.INTERNAL));
			}

			// Released in both branches, so an error always ends the cache spot, whether or not
			// the ad was shown.
			completion.release();
		}

		@Override
		public void onAdClosed(InterstitialAd inInterstitialAd, InterstitialAdCloseReason reason) {
			// The close reason is not inspected; every close is reported the same way.
			adResult.closeFuture.set(true);
			completion.release();
		}

		@Override
		public void onAdShown(InterstitialAd inInterstitialAd) {
			// shown is set before the display future completes, so an error that follows is
			// treated as a close.
			shown = true;
			adResult.displayEventFuture.set(new DisplayResult());
		}

		@Override
		public void onAdClicked(InterstitialAd inInterstitialAd) {
			adResult.clickEventFuture.set(true);
		}

		@Override
		public void setListener(CachedAd.Listener listener) {}
	}

	/**
	 * Plays a rewarded video through FyberRewardedWrapperActivity instead of the SDK's own intent;
	 * the wrapper reports status back through the StatusListener methods below.
	 */
	public final class RewardedAdInstance implements CachedAd, FyberRewardedWrapperActivity.StatusListener {
		final AdDisplay adResult = new AdDisplay(new MediationAdImpressionData(AdUnit.INCENTIVIZED));
		final Intent launchIntent;
		private final QueueHandle completion;

		RewardedAdInstance(QueueHandle completion, final Intent intent) {
			this.completion = completion;

			// Only the extras of the SDK's intent are copied onto an intent aimed at the wrapper
			// activity; with null extras, the wrapper starts without any.
			Intent launchIntent = new Intent(contextReference.context, FyberRewardedWrapperActivity.class);
			if (intent.getExtras() != null) {
				launchIntent.putExtras(intent.getExtras());
			}
			this.launchIntent = launchIntent;
		}

		@Override
		public AdDisplay show(final DisplayRequest request, final AdapterContext adUnitConfig, final AdEventListener lifecycle) {
			// The listener is set through a static method on the wrapper class before the activity
			// starts, so events from that launch reach this instance.
			FyberRewardedWrapperActivity.setStatusListener(this);

			contextReference.context.startActivity(launchIntent);

			return adResult;
		}

		@Override
		public void onShow() {
			adResult.displayEventFuture.set(new DisplayResult());
		}

		@Override
		public void onHide() {
			// Together with onFailedToShow, this is the only place the rewarded cache spot is
			// released; onComplete and onIncomplete set only the incentive result.
			adResult.closeFuture.set(true);
			completion.release();
		}

		@Override
		public void onFailedToShow() {
			adResult.displayEventFuture.set(new DisplayResult("show failed", FetchFailureReason.INTERNAL));
			completion.release();
		}

		@Override
		public void onComplete() {
			// The video finished, so the incentive future reports true; onIncomplete below reports
			// false.
			adResult.incentiveResultFuture.set(true);
		}

		@Override
		public void onIncomplete() {
			adResult.incentiveResultFuture.set(false);
		}

		@Override
		public void setListener(CachedAd.Listener listener) {
		}
	}

	/**
	 * Its AdDisplay is built with null impression data, unlike the interstitial and rewarded
	 * instances.
	 */
	public final class OfferWallAdInstance implements CachedAd {
		final AdDisplay adResult = new AdDisplay(null);
		private final Intent launchIntent;
		final QueueHandle completion;

		OfferWallAdInstance(final Intent intent, QueueHandle completion) {
			Intent launchIntent = new Intent(contextReference.context, FyberOfferWallWrapperActivity.class);
			if (intent.getExtras() != null) {
				launchIntent.putExtras(intent.getExtras());
			}
			this.launchIntent = launchIntent;
			this.completion = completion;
		}

		@Override
		public AdDisplay show(final DisplayRequest request, final AdapterContext adUnitConfig, final AdEventListener lifecycle) {
			Logger.debug("FyberOfferWallCachedAd - show");
			// A new anonymous listener is installed on each show, through the wrapper class's
			// static setter, before the activity starts.
			FyberOfferWallWrapperActivity.setStatusListener(new FyberOfferWallWrapperActivity.StatusListener() {
				@Override
				public void onShow() {
					adResult.displayEventFuture.set(new DisplayResult());
				}

				@Override
				public void onHide() {
					adResult.closeFuture.set(true);
					completion.release();
				}

				@Override
				public void onFailedToShow() {
					// A failed offer-wall show is reported with reason UNKNOWN, whereas rewarded
					// show failures use INTERNAL.
					adResult.displayEventFuture.set(new DisplayResult("failed to show", FetchFailureReason.UNKNOWN));
					completion.release();
				}
			});

			OfferWall.OfferWallOptions options = request.offerWallOptions;
			Logger.debug("FyberOfferWallCachedAd - show - offerWallOptions: " + options);
			// launchIntent is a field reused across shows, so with null options an extra put by an
			// earlier show stays on the intent.
			if (null != options) {
				launchIntent.putExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY", options.closeOnRedirect);
			}

			// The offer wall starts from the caller's activity, while rewarded ads start from the
			// contextReference context.
			request.activity.startActivity(launchIntent);

			return adResult;
		}

		@Override
		public void setListener(CachedAd.Listener listener) {}
	}

	/**
	 * Completes a single offer-wall fetch. On failure it releases its handle; on success it passes
	 * the handle to the OfferWallAdInstance.
	 */
	private final class OfferWallRequestCallback implements RequestCallback {
		private SettableFuture<FetchResult> fetchResult;
		private QueueHandle completion;

		OfferWallRequestCallback(SettableFuture<FetchResult> fetchResult, QueueHandle completion) {

			this.fetchResult = fetchResult;
			this.completion = completion;
		}
		@Override
		public void onAdNotAvailable(AdFormat adFormat) {
			fetchResult.set(
					new FetchResult(
							new FetchFailure(FetchFailureReason.NO_FILL, "not available")
					)
			);
			completion.release();
		}

		@Override
		public void onRequestError(RequestError requestError) {
			fetchResult.set(
					new FetchResult(
							new FetchFailure(FetchFailureReason.INTERNAL, requestError.getDescription())
					)
			);
			completion.release();
		}

		@Override
		public void onAdAvailable(Intent intent) {
			// The intent's extras are copied into the instance's wrapper intent; completion is
			// released later, on hide or on a failed show.
			fetchResult.set(new FetchResult(new OfferWallAdInstance(intent, completion)));
		}
	}
}
