/*
 * Runs an adapter's lifecycle around a few subclass hooks. setUp stores the context and executors,
 * then start runs onInit and onStart once and completes startStatus. fetch waits on that future,
 * calls fetchAd and keeps a returned ad in a map keyed by creative type. isReady, hasFill and
 * getCachedAd read the map, and show takes an ad out before displaying it, so a cached ad is
 * handed out once. fetch gives its callbacks to the executor stored by setUp, so setUp comes
 * first.
 */
package com.heyzap.mediation.adapter;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdEventListener;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.common.lifecycle.FetchStatus;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.AdapterContext;
import com.heyzap.mediation.display.DisplayRequest;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base of every network adapter: it starts the network once, fetches through fetchAd, keeps
 * one fetched ad per creative type and shows it.
 */
public abstract class NetworkAdapter {

    /**
     * An ad a subclass has fetched; it stays in the cache until show takes it out and calls its
     * own show.
     */
    public interface CachedAd {
        AdDisplay show(DisplayRequest request, AdapterContext adapterContext, AdEventListener callback);

        void setListener(Listener listener);

        interface Listener {
        }
    }

    /**
     * Each constructor sets exactly one field; fetch counts a non-null cachedAd as success and
     * otherwise reports the failure.
     */
    public static class FetchResult {
        public final CachedAd cachedAd;
        public final FetchFailure failure;

        public FetchResult(CachedAd cachedAd) {
            this.cachedAd = cachedAd;
            this.failure = null;
        }

        public FetchResult(FetchFailure failure) {
            this.cachedAd = null;
            this.failure = failure;
        }
    }

    protected AdapterContext contextReference;
    protected AdapterConfiguration configuration;
    protected ScheduledExecutorService executor;
    protected ExecutorService uiExecutor;
    /**
     * Set to STARTED by start for synchronous setups, or failed with the ConfigurationError from
     * onInit. When isInitializationAsync returns true the subclass must complete it itself, or the
     * listeners fetch adds never run.
     */
    protected final SettableFuture<AdapterState> startStatus = SettableFuture.create();

    /**
     * Flipped once by start so init runs a single time, even when several threads call start
     * together.
     */
    private final AtomicBoolean startCalled = new AtomicBoolean(false);
    /**
     * Holds at most one ad per creative type, and a later fetch of the same type replaces the
     * earlier ad. It is synchronized because fetch writes to it from executor callbacks.
     */
    private final Map<Constants.CreativeType, CachedAd> cache =
            Collections.synchronizedMap(new EnumMap<Constants.CreativeType, CachedAd>(Constants.CreativeType.class));

    public final void setUp(AdapterContext contextReference, AdapterConfiguration configuration, ScheduledExecutorService executor, ExecutorService uiExecutor) {
        this.contextReference = contextReference;
        this.configuration = configuration;
        this.executor = executor;
        this.uiExecutor = uiExecutor;
    }

    public abstract Boolean isSdkAvailable();

    public abstract String getSdkVersion();

    public abstract String getDisplayName();

    public abstract String getName();

    public abstract boolean isExperimental();

    public abstract EnumSet<Constants.AdUnit> getSupportedAdUnits();

    public abstract EnumSet<Constants.AdUnit> getConfiguredAdUnits();

    public abstract EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType);

    public abstract List<String> getRequiredPermissions();

    public abstract List<String> getRequiredActivities();

    protected abstract void onInit() throws MediationAdapter.ConfigurationError;

    /**
     * A future that completes exceptionally or with null reaches fetch as a null result and is
     * reported as an UNKNOWN failure.
     */
    protected abstract SettableFuture<FetchResult> fetchAd(FetchOptions options);

    public void setGdprConsent(int gdprConsent) {
    }

    protected void onStart() {
    }

    public void setLogLevel(int logLevel) {
    }

    protected boolean isInitializationAsync() {
        return false;
    }

    protected boolean isAdReady(FetchRequest request) {
        return getCachedAd(request) != null;
    }

    /** Only the first call starts the network; a configuration error fails startStatus. */
    public void start(FetchOptions options) {
        // Later calls return at once, even after a failed first start, so a configuration error is
        // not retried.
        if (!startCalled.compareAndSet(false, true)) {
            return;
        }
        try {
            onInit();
        } catch (MediationAdapter.ConfigurationError e) {
            startStatus.setException(e);
            return;
        }
        onStart();
        if (!isInitializationAsync()) {
            startStatus.set(AdapterState.STARTED);
        }
    }

    public boolean isLoaded() {
        return startStatus.isDone() && !startFailed();
    }

    private boolean startFailed() {
        // A pending start counts as not failed, so isFetchable can allow a fetch before start
        // finishes.
        if (!startStatus.isDone()) {
            return false;
        }
        try {
            startStatus.get();
            return false;
        } catch (InterruptedException | ExecutionException e) {
            return true;
        }
    }

    /** Fetches once the start is done, and caches the fetched ad under the options' creative type. */
    public SettableFuture<FetchStatus> fetch(final FetchOptions options) {
        final SettableFuture<FetchStatus> status = SettableFuture.create();
        startStatus.addListener(new SettableFuture.Listener<AdapterState>() {
            @Override
            public void onComplete(AdapterState state, Throwable startError) {
                // A failed start ends the fetch with CONFIGURATION_ERROR carrying the start
                // error's message, and fetchAd is never called.
                if (startError != null) {
                    status.set(new FetchStatus(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, startError.getMessage())));
                    return;
                }
                fetchAd(options).addListener(new SettableFuture.Listener<FetchResult>() {
                    @Override
                    public void onComplete(FetchResult result, Throwable e) {
                        if (result == null) {
                            // With no result the text is String.valueOf of the error, which is the
                            // word null when the error is also null.
                            status.set(new FetchStatus(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, String.valueOf(e))));
                        } else if (result.cachedAd != null) {
                            // Stored under the options' creative type, so getCachedAd finds it
                            // only when a request includes that type.
                            cache.put(options.creativeType, result.cachedAd);
                            status.set(new FetchStatus(null));
                        } else {
                            status.set(new FetchStatus(result.failure));
                        }
                    }
                }, executor);
            }
        }, executor);
        return status;
    }

    public boolean isFetchable(FetchRequest request) {
        if (!isSdkAvailable() || startFailed()) {
            return false;
        }
        // Before start is called, any supported ad unit counts; once it is called, only configured
        // ones do. For example, an ad unit that is supported but not configured makes a request
        // fetchable before start and not after.
        EnumSet<Constants.AdUnit> units = startCalled.get() ? getConfiguredAdUnits() : getSupportedAdUnits();
        for (Constants.CreativeType type : request.creativeTypes) {
            for (Constants.AdUnit adUnit : getAdUnitsForCreativeType(type)) {
                if (units.contains(adUnit)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFill(FetchRequest request) {
        return isAdReady(request);
    }

    /**
     * Checks only the options' single creative type, whereas getCachedAd tries each type of the
     * request.
     */
    public boolean isReady(FetchOptions options) {
        return cache.containsKey(options.creativeType);
    }

    public CachedAd getCachedAd(FetchRequest request) {
        for (Constants.CreativeType type : request.creativeTypes) {
            CachedAd ad = cache.get(type);
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    public void removeCachedAd(CachedAd ad) {
        // Removes one entry whose value equals ad, leaving its creative type free for a new fetch.
        cache.values().remove(ad);
    }

    /** Shows the ad cached for the placement's ad unit and takes it out of the cache. */
    public AdDisplay show(DisplayRequest request, AdEventListener listener) {
        for (Constants.CreativeType type : request.placement.adUnit.creativeTypes()) {
            // Removing before showing means the same ad is never handed out twice, and isReady for
            // that type turns false until another fetch.
            CachedAd ad = cache.remove(type);
            if (ad != null) {
                return ad.show(request, contextReference, listener);
            }
        }
        // With nothing cached the caller still gets a display, its event future already set to
        // NOT_READY, rather than null.
        AdDisplay display = new AdDisplay(new MediationAdImpressionData(request.placement.adUnit));
        display.displayEventFuture.set(DisplayResult.NOT_READY);
        return display;
    }
}
