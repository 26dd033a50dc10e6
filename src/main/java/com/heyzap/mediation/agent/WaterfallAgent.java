/*
 * Runs one ad request down a mediation waterfall and ends by publishing a single FetchResult in
 * fetchResults. start() fetches the waterfall if the context lacks one and re-enters itself each
 * time that fetch returns, starts PMN adapters once, then starts one network adapter at a time,
 * using load to stop concurrent starts. A network found with fill, or running out of entries to
 * start, completes the private exchangeFuture. Once that and contextFuture are both set, the agent
 * either reports a PMN adapter that already has fill or runs an exchange fetch. The relyingOn,
 * failed, pmnAdapters, load, networkIndex and retired fields are shared by start() and the
 * executor callbacks that call back into it.
 */
package com.heyzap.mediation.agent;

import com.heyzap.common.concurrency.ExecutorRunnable;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.common.lifecycle.FetchStatus;
import com.heyzap.exchange.ExchangeCachedAd;
import com.heyzap.internal.CollectionUtils;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Provider;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.pmn.PmnAdapter;
import com.heyzap.mediation.pmn.PmnInfo;
import com.heyzap.mediation.registry.AdapterRegistry;
import com.heyzap.mediation.settings.MediationHelper;
import com.heyzap.mediation.waterfall.Waterfall;
import com.heyzap.mediation.waterfall.WaterfallSource;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;
import com.heyzap.sdk.lifecycle.LifecycleManager;
import com.heyzap.sdk.mediation.exchange.ExchangeAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One agent serves one request: the constructor points both the context and the logger back at
 * this instance, and the waterfall, limits and request are read through that context.
 */
public final class WaterfallAgent {

    /**
     * Bundles what startAdapter needs for one waterfall entry. When the fetch succeeds, pmn
     * decides whether the entry is reported through onFoundAvailableNow or recorded as failed.
     * Both places in this class that create one pass true, because findNextToStart returns only
     * when fetchableNow is true.
     */
    public static final class StartRequest {
        final public NetworkAdapter adapter;
        final public Waterfall.Entry config;
        final public FetchOptions adRequest;
        final public boolean pmn;

        public StartRequest(NetworkAdapter adapter, Waterfall.Entry config, FetchOptions adRequest, boolean pmn) {
            this.adapter = adapter;
            this.config = config;
            this.adRequest = adRequest;
            this.pmn = pmn;
        }

    }

    /**
     * Outcome of the agent. A success carries the winning waterfall entry and a null error. A
     * failure carries an error text and the shared EMPTY entry, so config is never null and
     * isSuccess() depends only on error.
     */
    public static final class FetchResult {
        /**
         * Placeholder entry for failures: zero score, zero weight and an unknown creative type, so
         * code that reads config from an error result gets harmless values.
         */
        final static Waterfall.Entry EMPTY = new Waterfall.Entry("no-id", 0.0, "unknown", Constants.CreativeType.UNKNOWN, 0L, 0.0);
        public final Waterfall.Entry config;
        public final String error;
        public final WaterfallAgent agent;

        FetchResult(Waterfall.Entry config, WaterfallAgent agent) {
            this.config = config;
            this.error = null;
            this.agent = agent;
        }

        FetchResult(String error, WaterfallAgent agent) {
            this.config = EMPTY;
            this.error = error;
            this.agent = agent;
        }

        public boolean isSuccess() {
            return error == null;
        }

    }

    /**
     * Called from startAdapter's completion listener with the outcome of the adapter fetch. It
     * runs before load is reduced and before the entry is passed to onFoundAvailableNow or added
     * to failed.
     */
    interface StartCallback {
        void onStarted(StartRequest startRequest, boolean success);
    }

    // inputs
    final AgentContext context;
    /**
     * Among the code shown, this class sets it only in start's waterfall-fetch callback, after
     * context.waterfall has been filled. The exchange decision in start waits on it.
     */
    final public SettableFuture<AgentContext> contextFuture = SettableFuture.create();

    // outputs
    private final SettableFuture<WaterfallAgent.FetchResult> exchangeFuture = SettableFuture.create();
    /**
     * The final result for callers. It is set from the exchange decision in start, from the
     * exchange fetch listener, or from fillPmnAd's start callback when a PMN ad is being filled.
     */
    public final SettableFuture<WaterfallAgent.FetchResult> fetchResults = SettableFuture.create();

    final AdapterRegistry adapters;
    final AgentLogger log;
    private final ExecutorRunnable.ThreadConfig threadConfig;
    final ScheduledExecutorService executor;
    final ExchangeTimers.TimerSpec scheduler;
    final Provider<LifecycleManager> lifecycles;

    /**
     * Sum of the weights of entries whose adapter fetch is in flight. startAdapter adds the weight
     * before scheduling and subtracts it when the fetch completes. start() refuses to begin
     * another entry while this is above zero.
     */
    int load = 0;  // total active load
    /**
     * High-water mark of waterfall positions visited by findNextToStart. Positions below it count
     * as already passed, so they are only checked for existing fill and never started again.
     */
    private int networkIndex = 0;  // index of the waterfall entry we're on
    /**
     * Set by retire(). start() returns early and the exchange decision reports an error instead of
     * fetching, but fetches already in flight still finish.
     */
    public boolean retired = false;  // If true, don't do anything
    /**
     * Entries the agent expects to serve from, kept unique by network and creative type through
     * addRelyingOn. The settings listener retires the agent only while this list is empty.
     */
    public List<Waterfall.Entry> relyingOn = new ArrayList<Waterfall.Entry>();
    /**
     * Entries whose adapter fetch failed, timed out or did not lead to onFoundAvailableNow. It is
     * appended without checking for duplicates and is read through hasFailed.
     */
    List<Waterfall.Entry> failed = new ArrayList<Waterfall.Entry>();
    /**
     * PMN adapters that returned PMN info in startPmnNetworks, each added at most once.
     * findNextToStart skips entries served by these adapters, and the exchange request sends their
     * info as winner info.
     */
    List<PmnAdapter> pmnAdapters = new ArrayList<PmnAdapter>();
    private boolean pmnStarted = false;

    private final MediationHelper settings;
    private final WaterfallSource waterfallSource;
    /**
     * Makes sure the exchange listeners and the timeout call are attached only once, since start()
     * is re-entered from the waterfall and adapter callbacks.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Only stores collaborators and links the back references; nothing is fetched until start() is
     * called.
     */
    public WaterfallAgent(final AgentContext context, MediationHelper settings, Provider<LifecycleManager> lifecycles, AdapterRegistry adapters, WaterfallSource waterfallSource, ExecutorRunnable.ThreadConfig threadConfig, ExchangeTimers.TimerSpec scheduler, ScheduledExecutorService executor) {

        this.context = context;
        this.settings = settings;
        this.lifecycles = lifecycles;
        this.adapters = adapters;
        this.waterfallSource = waterfallSource;
        this.threadConfig = threadConfig;
        this.executor = executor;
        this.scheduler = scheduler;
        this.log = new AgentLogger(context.request);
        // the logger and the context both refer back to this agent
        this.log.agent = this;
        this.context.agent = this;
        log.log("new agent created " + context.request);

        // When settings report a missing or failed result while the agent relies on no entry, the
        // agent is retired, which stops further starts and turns the exchange step into an error
        // result.
        settings.addListener(new SettableFuture.Listener<FetchResult>() {
            @Override
            public void onComplete(FetchResult result, Throwable e) {

                if (result == null || !result.isSuccess()) {
                    if(relyingOn.isEmpty()){
                        retire();
                    }
                }
            }
        }, executor);

    }

    /**
     * Re-entrant driver. The first call wires the exchange decision. Each call then either fetches
     * a missing waterfall or tries to start the next waterfall entry, and it is called again after
     * every waterfall fetch and after every failed adapter fetch.
     */
    public void start() {

        log.log("go");

        if (started.compareAndSet(false, true)) {
            exchangeFuture.addListener(new SettableFuture.Listener<WaterfallAgent.FetchResult>() {
                @Override
                public void onComplete(final WaterfallAgent.FetchResult fetchResult, Throwable e) {
                    // The exchange decision needs the waterfall, so it is nested inside a listener
                    // on contextFuture. It therefore runs only after both exchangeFuture and
                    // contextFuture have completed.
                    contextFuture.addListener(new SettableFuture.Listener<AgentContext>() {
                        @Override
                        public void onComplete(AgentContext agentContext, Throwable e) {

                            final String winner;
                            final double score;

                            // A null result comes from exchangeFuture.set(null) when no network
                            // could be started. The exchange is then asked with no winner and a
                            // score of 0.0.
                            if (fetchResult != null) {
                                final Waterfall.Entry entry = fetchResult.config;
                                score = entry.score;
                                winner = entry.network;
                            } else {
                                score = 0.0;
                                winner = null;
                            }

                            final WaterfallAgent agent = WaterfallAgent.this;
                            final Constants.CreativeType type = agent.getCreativeType(agent.context.request);
                            // Checked before any lookup, so a retired agent publishes an error and
                            // never issues an exchange request or touches PMN fill.
                            if (agent.retired) {
                                FetchResult retEntry = new FetchResult("Exchange adapter is retired", agent);
                                fetchResults.set(retEntry);
                                return;
                            }

                            agent.log.log("fetchExchange called with winner: " + winner + " ct: " + type + " score: " + score);
                            final Waterfall waterfall = agent.context.waterfall;
                            // The waterfall is read from the context field again here, because the
                            // exchange step can still find it unset.
                            if (waterfall == null) {
                                agent.log.log("fetchExchange - skipping, there's no waterfall yet");
                                FetchResult noWaterfallEntry = new FetchResult("No waterfall - /mediate response not received yet", agent);
                                fetchResults.set(noWaterfallEntry);
                                return;
                            }
                            final Waterfall.Entry exchangeConfig;
                            {

                                // Takes the first exchange entry whose creative type matches the
                                // request. Its timeout later bounds the exchange fetch, so without
                                // such an entry no exchange request is made.
                                Waterfall.Entry config = null;
                                for (Waterfall.Entry entry : waterfall.entries) {
                                    if ("heyzap_exchange".equals(entry.network) && type == entry.creativeType) {
                                        config = entry;
                                        break;
                                    }
                                }
                                exchangeConfig = config;
                                if (exchangeConfig == null) {
                                    agent.log.log("fetchExchange - skipping, no exchange config found for " + type);
                                    FetchResult noWaterfallEntry = new FetchResult("Exchange adapter not found in the waterfall", agent);
                                    fetchResults.set(noWaterfallEntry);
                                    return;
                                }
                            }

                            // Need this info in case we end up doing a mediation fill
                            List<PmnInfo> pmnInfoList = new ArrayList<PmnInfo>();
                            // PMN adapters with info for this creative type are sent along as
                            // winner info, so the exchange knows which PMN networks are present.
                            for (PmnAdapter pmnAdapter : agent.pmnAdapters) {
                                PmnInfo pmnInfo = pmnAdapter.getInfo(type);
                                if (pmnInfo != null) pmnInfoList.add(pmnInfo);
                            }

                            // if a PMN adapter already has fill, use it instead of doing an exchange request
                            int waterfallSize = waterfall.entries.size();
                            int mediationFillIndex = -1;

                            // Stops at the first PMN entry of the requested creative type that
                            // already has fill, so the earliest waterfall position wins. With
                            // entries [A non-PMN, B PMN without fill, C PMN with fill, D PMN with
                            // fill], the index found is 2 (C), and D is never asked.
                            for (int i = 0; i < waterfallSize && mediationFillIndex == -1; i++) {
                                Waterfall.Entry e2 = waterfall.entries.get(i);
                                final NetworkAdapter adapter = agent.adapters.get(e2.network);

                                if (e2.creativeType == type && adapter instanceof PmnAdapter) {
                                    boolean hasFill = ((PmnAdapter) adapter).hasPmnFill(agent.getCurrentLifecycle());
                                    agent.log.log("fetchExchange found a PMN hasFill? (" + hasFill + ") network adapter: " + e2.network + "[" + e2.creativeType + "," +  agent.context.request.tag + "]");
                                    if (hasFill) mediationFillIndex = i;
                                }
                            }

                            // fill with mediation
                            if (mediationFillIndex != -1) {
                                // Existing PMN fill is reported directly as the result, and no
                                // exchange request is made.
                                final Waterfall.Entry entry = waterfall.entries.get(mediationFillIndex);
                                agent.addRelyingOn(entry);
                                FetchResult fillEntry = new FetchResult(entry, agent);
                                agent.fetchResults.set(fillEntry);
                            }

                            // fill with an exchange adapter
                            else {

                                // The exchange request is always a monetization auction for the
                                // single requested creative type, tagged with the request's tag
                                // and marked as a fetch.
                                FetchOptions.Builder path_builder = FetchOptions.builder("heyzap_exchange", type, Constants.AuctionType.MONETIZATION);

                                path_builder = path_builder.setWinnerInfo(winner, pmnInfoList);
                                path_builder.tags = CollectionUtils.setOf(new String[]{agent.context.request.tag});
                                path_builder.isFetch = true;

                                FetchOptions request = path_builder.build();

                                LifecycleManager lifecycle = agent.lifecycles.get();
                                FetchOptions fo = lifecycle.resolveOptions(request);
                                // Winner score and network are written after resolveOptions, so
                                // the resolved options carry exactly the values taken from
                                // exchangeFuture's result.
                                fo.winnerScore = score;
                                fo.winnerNetwork = winner;

                                // Looked up under the same network name used for the exchange
                                // waterfall entry. If nothing is registered under it, an error
                                // result is published instead.
                                final ExchangeAdapter exchangeAdapter = (ExchangeAdapter) agent.adapters.get("heyzap_exchange");

                                if (exchangeAdapter != null) {

                                    agent.log.log("fetchExchange calling exchangeAdapter.start");

                                    exchangeAdapter.start(fo);

                                    SettableFuture<FetchStatus> fetchFuture = exchangeAdapter.fetch(fo);
                                    // The exchange entry's timeout is taken as milliseconds, while
                                    // the overall exchange wait set below uses seconds.
                                    SettableFuture<FetchStatus> timeoutFuture = FutureUtils.withTimeout(fetchFuture, agent.executor, exchangeConfig.timeout, TimeUnit.MILLISECONDS);
                                    timeoutFuture.addListener(new SettableFuture.Listener<FetchStatus>() {
                                        @Override
                                        public void onComplete(FetchStatus result, Throwable e) {
                                            agent.log.log("fetchFuture Completed with result - " + result + " and error - " + e);
                                            boolean success = false;
                                            if (result != null && result.success) {
                                                // A true return means the cached exchange response
                                                // was handed to a PMN adapter through fillPmnAd,
                                                // which publishes fetchResults itself. Otherwise the
                                                // exchange entry is the result.
                                                if (!processPmnExchangeAd(agent, exchangeAdapter, type)) {
                                                    agent.addRelyingOn(exchangeConfig);
                                                    FetchResult fillEntry = new FetchResult(exchangeConfig, agent);
                                                    agent.fetchResults.set(fillEntry);
                                                }
                                                // Counts as success in both branches, since a result
                                                // was either published here or left to fillPmnAd's
                                                // callback.
                                                success = true;
                                            }

                                            agent.log.log("fetchExchange finished: " + winner + " ct: " + type + " score: " + score + " " + (success ? "success" : "failed: " + e));
                                            // A failed status with no exception, or a status that
                                            // is null, gets the generic message. A timeout or an
                                            // adapter exception carries that exception's message.
                                            if (!success) {
                                                if (e != null) {
                                                    FetchResult excepError = new FetchResult("Exchange request was unsuccessful - " + e.getMessage(), agent);
                                                    agent.fetchResults.set(excepError);
                                                } else {
                                                    FetchResult unknownError = new FetchResult("Exchange request was unsuccessful because of unknown reasons", agent);
                                                    agent.fetchResults.set(unknownError);
                                                }
                                            }

                                            if(!success){
                                                agent.log.log("No luck fetching an ad (" + type + ")...");
                                            }
                                        }
                                    }, agent.executor);
                                } else {
                                    // no exchange adapter is registered
                                    FetchResult notIntegratedError = new FetchResult("Exchange adapter not properly integrated", agent);
                                    agent.fetchResults.set(notIntegratedError);
                                }
                            }
                        }
                    }, executor);
                }
            }, executor);
            // The timeout call is given the context's exchange timeout in seconds for
            // exchangeFuture, and its return value is not kept.
            log.log("prepareExchangeFetchTrigger - setting timeout for " + context.getExchangeTimeoutSeconds() + " seconds");
            FutureUtils.withTimeout(exchangeFuture, executor, context.getExchangeTimeoutSeconds(), TimeUnit.SECONDS);
        }

        // Without a waterfall nothing can be started. The fetch callback stores any waterfall it
        // gets, completes contextFuture and re-enters start(), so a failed fetch simply triggers
        // another fetch.
        if (context.waterfall == null) {
            log.log("go - fetching waterfall");
            waterfallSource.fetchWaterfall().addListener(new SettableFuture.Listener<Waterfall>() {
                @Override
                public void onComplete(Waterfall waterfall, Throwable throwable) {
                    // If the wf request fails, just try again.
                    if (waterfall != null) {
                        context.waterfall = waterfall;
                        contextFuture.set(context);
                    }
                    // indiscriminately re-enter.
                    start();
                }
            }, executor);

        } else {
            log.log("go - waterfall available");
            // Checked only on this path; a retired agent still fetches a missing waterfall above.
            if (retired) {
                log.log("go - agent retired, returning");
                return;
            }

            // At most one adapter fetch runs at a time. The completion listener in startAdapter
            // lowers load and calls start() again when the fetch did not lead to
            // onFoundAvailableNow.
            if (load > 0) {
                // This agent is already at least one ad deep.
                log.log("go - already at max load of 1 - wait");
                return;
            }


            // Both are resolved from the same request, once with true and once with false. "now"
            // decides what can be shown immediately, "later" decides which PMN networks to start.
            FetchRequest now = getCurrentLifecycle();
            FetchRequest later = getLaterLifecycle();

            // PMN adapters are started on the first pass that has a waterfall, and never again for
            // this agent.
            if (!pmnStarted) {
                startPmnNetworks(later);
                pmnStarted = true;
            }

            log.log("go - finding next to start");
            StartRequest next = findNextToStart(now, later);
            if (next != null) {
                log.log("go - starting next: " + next.config.network + ", " + next.config.creativeType);
                startAdapter(next, null);
            } else {
                // With nothing in flight and nothing left to start, completing exchangeFuture with
                // null moves straight to the exchange step with no winner. If a fetch is still in
                // flight, its listener calls start() again later.
                if(load == 0){
                    log.log("No more networks to start, and no more networks to wait for. Issue exchange request immediately");
                    exchangeFuture.set(null);
                }else{
                    log.log("go - already at max load of 1 - wait");
                }
            }
        }
    }

    /**
     * Walks every waterfall entry whose creative type is in the lifecycle's set and whose adapter
     * is a PMN adapter. Info is looked up for the lifecycle's single creative type from
     * getCreativeType, not for the entry's own type. An adapter that returns info is recorded once
     * and told to load only if it is not loaded yet.
     */
    private void startPmnNetworks(FetchRequest lifecycle) {

        int waterfallSize = context.waterfall.entries.size();
        for (int i = 0; i < waterfallSize; i++) {
            Waterfall.Entry entry = context.waterfall.entries.get(i);
            if (lifecycle.creativeTypes.contains(entry.creativeType)) {
                final NetworkAdapter adapter = adapters.get(entry.network);
                if (adapter instanceof PmnAdapter) {
                    log.log("startPMNNetworksIfNeeded found a PMN network adapter: " + entry.network + "[" + entry.creativeType + "]");
                    PmnAdapter pmnAdapter = (PmnAdapter) adapter;

                    Constants.CreativeType creativeType = getCreativeType(lifecycle);
                    PmnInfo pmnInfo = pmnAdapter.getInfo(creativeType);
                    if (pmnInfo != null) {
                        log.log("startPMNNetworksIfNeeded found PMN info: " + pmnInfo.toString() + " for creative/network: " + entry.network + "[" + entry.creativeType + "]");
                        log.log("startPMNNetworksIfNeeded starting PMN adapter: " + entry.network);
                        if (!pmnAdapters.contains(pmnAdapter)) pmnAdapters.add(pmnAdapter);
                        if (!adapter.isLoaded()) {
                            pmnAdapter.load();
                        }
                    } else {
                        log.log("no PMN info for creative/network: " + entry.network + "[" + getCreativeType(lifecycle) + "]");
                    }
                }
            }
        }
    }

    /**
     * Looks up the adapter registered under the ad's PMN network id. If none is registered, no
     * entry matches, nothing is started and fetchResults is not set here. The start request uses
     * the auction type of the matching entry.
     */
    void fillPmnAd(final PMNAd ad, final Constants.CreativeType type, final String source) {

        String pmnId = ad.pmnId;
        final NetworkAdapter adapter = adapters.get(pmnId);

        int waterfallSize = this.context.waterfall.entries.size();
        for (int i = 0; i < waterfallSize; i++) {
            Waterfall.Entry entry = this.context.waterfall.entries.get(i);
            // Every entry that matches the PMN network and creative type starts its adapter. On a
            // successful fetch the callback stores the ad and creative in the context and then sets
            // fetchResults; a failed or timed out fetch sets an error result.
            if (pmnId.equals(entry.network) && type == entry.creativeType && adapter != null) {
                FetchOptions.Builder path_builder = FetchOptions.builder(adapter.getName(), type, entry.getAuctionType());
                path_builder.isFetch = true;

                FetchOptions request = path_builder.build();
                startAdapter(new StartRequest(adapter, entry, request, true), new StartCallback() {
                    @Override
                    public void onStarted(StartRequest startRequest, boolean success) {
                        if (!success) {
                            fetchResults.set(new WaterfallAgent.FetchResult("PMN ad fetch was unsuccessful for " + ad.pmnId, WaterfallAgent.this));
                            return;
                        }
                        context.pmnAd = ad;
                        context.pmnCreative = source;
                        fetchResults.set(new WaterfallAgent.FetchResult(startRequest.config, WaterfallAgent.this));
                    }
                });
            }
        }
    }

    /**
     * Uses the first creative type of the ad unit's set, so the ad unit must list at least one, or
     * iterator.next() throws NoSuchElementException. Interstitials always map to STATIC, whatever
     * type comes first.
     */
    Constants.CreativeType getCreativeType(FetchRequest request) {
        Iterator<Constants.CreativeType> iterator = request.adUnit.creativeTypes().iterator();
        Constants.CreativeType creativeType = iterator.next();
        if (request.adUnit == Constants.AdUnit.INTERSTITIAL) {
            creativeType = Constants.CreativeType.STATIC;
        }
        log.log("getCreativeTypeForExchange returning: " + creativeType);
        return creativeType;
    }

    /**
     * Visits entries in waterfall order. Entries already ready with fill are reported through
     * onFoundAvailableNow and counted. The first unready entry at or beyond networkIndex that is
     * fetchable now, while the count is below readyCount, is returned for starting. Example with
     * networkIndex 0 and entries [X, Y]: on the first call X is at i=0, so networkIndex becomes 1
     * and X is returned. On the next call i=0 is a passed position, so X cannot be returned again,
     * and Y at i=1 moves networkIndex to 2.
     */
    private StartRequest findNextToStart(FetchRequest now, FetchRequest later) {

        log.log("findNextToStart in: " + context.request + " now: " + now + " later: " + later);

        int count = 0;
        int waterfallEntries = context.waterfall.entries.size();

        for (int i = 0; i < waterfallEntries; i++) {

            Waterfall.Entry entry = context.waterfall.entries.get(i);

            // entries below networkIndex have already been reached on an earlier pass
            boolean futureEvent = networkIndex > i;
            if (!futureEvent) {
                networkIndex++;
            }

            // Narrows the current lifecycle to this entry. It is used for the fetchable and fill
            // checks, while isReady is asked with options built from the entry's creative type.
            FetchRequest test1 = FetchRequest.forEntry(now, entry).build();
            log.log("findNextToStart - testing availability: " + entry.network + ", " + entry.creativeType + " cts: " + test1.creativeTypes);

            final NetworkAdapter adapter = adapters.get(entry.network);

            // PMN networks are loaded by startPmnNetworks and reported through the exchange step,
            // so they are never started here, though networkIndex has already moved past them.
            if (pmnAdapters.contains(adapter)) {
                log.log("findNextToStart - skipped PMN network adapter: " + entry.network);
                continue;
            }

            // Unregistered networks are skipped, and the exchange adapter is left to the exchange
            // step in start().
            if (adapter == null || adapter instanceof ExchangeAdapter) {
                continue;
            }


            boolean fetchableNow = adapter.isFetchable(test1);
            boolean fillableNow = adapter.hasFill(test1);


            Constants.AuctionType auctionType = Constants.AuctionType.MONETIZATION;
            // adapters whose name ends in cross_promo take part in cross-promo auctions
            if (adapter.getName().endsWith("cross_promo")) {
                auctionType = Constants.AuctionType.CROSS_PROMO;
            }
            FetchOptions.Builder path_builder = FetchOptions.builder(adapter.getName(), entry.creativeType, auctionType);

            path_builder.tags = CollectionUtils.setOf(new String[]{test1.tag});

            FetchOptions fi = path_builder.build();

            if (adapter.isReady(fi)) {
                if (fillableNow) {
                    count++;
                    log.log("findNextToStart - +1 available now: " + entry.network + ", " + entry.creativeType);
                    onFoundAvailableNow(entry);
                }
            } else if (!futureEvent) {
                // Only positions not visited before can be started. The entry is added to
                // relyingOn before it is returned, so the agent counts on it while its fetch runs.
                if (fetchableNow && count < context.limits.readyCount) {
                    addRelyingOn(entry);
                    return new StartRequest(adapter, entry, fi, fetchableNow);
                }
            }

            AgentLimits limits = context.limits;

            // The scan goes on past this entry while maxLoad is positive or fewer than readyCount
            // entries were found ready. Otherwise enough fill is known and nothing more is
            // started.
            if (limits.maxLoad > 0 || count < limits.readyCount) {
                continue;
            }

            log.log("findNextToStart - enough networks ready for fetch");
            return null;
        }

        return null;
    }

    /**
     * Keeps relyingOn unique by creative type (compared by identity) and network name (compared
     * with equals). An entry with a null network or creative type never matches, so it is always
     * appended.
     */
    void addRelyingOn(final Waterfall.Entry entry) {
        boolean containsRelyingOn = false;

        int relyingOnSize = relyingOn.size();

        for (int j = 0; j < relyingOnSize && !containsRelyingOn; j++) {
            Waterfall.Entry currentEntry = relyingOn.get(j);

            containsRelyingOn = currentEntry != null && currentEntry.creativeType != null && currentEntry.network != null &&
                    entry != null && entry.creativeType != null && entry.network != null &&
                    currentEntry.creativeType == entry.creativeType && currentEntry.network.equals(entry.network);
        }

        if (!containsRelyingOn) {
            Logger.debug(this + " adding relyingOn for " + entry);
            relyingOn.add(entry);
        }
    }

    /**
     * Load is raised right away, before the adapter work is handed to ExecutorRunnable, so a
     * start() call arriving meanwhile sees the agent busy. The fetch options are resolved by the
     * lifecycle manager before the adapter's start and fetch calls.
     */
    private void startAdapter(final StartRequest request, final StartCallback callback) {

        load += request.config.weight;

        log.log("start called for adapter: " + request.adapter.getName() + "[" + request.adRequest.creativeType + "]");

        new ExecutorRunnable(threadConfig, executor) {

            @Override
            public void execute() {
                LifecycleManager lifecycle = lifecycles.get();
                final FetchOptions fo = lifecycle.resolveOptions(request.adRequest);
                log.log("start calling adapter start: " + request.adapter.getName() + "[" + request.adRequest.creativeType + "] fo = " + fo);
                request.adapter.start(fo);
                final SettableFuture<FetchStatus> startFuture = request.adapter.fetch(fo);
                // The entry's timeout, in milliseconds, bounds the adapter fetch that the listener
                // below waits on.
                final SettableFuture<FetchStatus> timeoutFuture = FutureUtils.withTimeout(startFuture, executor, request.config.timeout, TimeUnit.MILLISECONDS);

                timeoutFuture.addListener(new SettableFuture.Listener<FetchStatus>() {
                    @Override
                    public void onComplete(FetchStatus result, Throwable throwable) {

                        boolean success = false;
                        FetchStatus adapterStartResult = null;
                        try {
                            // The listener reads the outcome through get(). An exception leaves
                            // adapterStartResult null and success false, and timeouts are the only
                            // failures that are not logged.
                            adapterStartResult = timeoutFuture.get();
                            success = adapterStartResult.success;
                            if (!success && adapterStartResult.error != null) {
                                adapterStartResult.error.toString();
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            if (!(e.getCause() instanceof TimeoutException)) {
                                String msg =  "fetch failed: " + e;
                                log.log(msg);
                            }
                        }
                        log.log("start - " + request.adapter.getName() + " " + request.config.creativeType + " " + (success ? "success: " : "failure: ") + adapterStartResult);
                        // The callback runs before load is lowered, so it sees this entry still
                        // counted as in flight.
                        if (callback != null) {
                            callback.onStarted(request, success);
                        }
                        load -= request.config.weight;

                        // Only a successful pmn request with no error is reported as available.
                        // Anything else is recorded in failed and start() is re-entered, which can
                        // start the next waterfall entry now that load has dropped.
                        if (success && request.pmn && throwable == null) {
                            onFoundAvailableNow(request.config);
                        } else {
                            failed.add(request.config);
                            start();
                        }
                    }
                }, executor);
            }
        }.run();

    }

    /**
     * Uses Waterfall.Entry.equals through List.contains, so duplicates in failed do not change the
     * answer.
     */
    public boolean hasFailed(Waterfall.Entry entry) {
        return failed.contains(entry);
    }

    /**
     * Only the first report counts: once exchangeFuture is done, later calls neither add to
     * relyingOn nor change the result.
     */
    void onFoundAvailableNow(Waterfall.Entry config) {

        if(exchangeFuture.isDone()){
            return;
        }
        addRelyingOn(config);

        log.log("onFoundAvailableNow - called for " + config.network + " [" + config.creativeType + "]");

        FetchResult fillEntry =   new FetchResult(config, this);
        exchangeFuture.set(fillEntry);
    }


    /**
     * Resolves the current lifecycle and, for interstitials, removes VIDEO from the returned
     * request when the waterfall's ad unit setting is disabled or the exchange is disabled. That
     * check reads context.waterfall, so interstitial requests need the waterfall to be set.
     */
    FetchRequest getCurrentLifecycle() {

        LifecycleManager lifecycle = lifecycles.get();

        FetchRequest now = lifecycle.resolveRequest(context.request, true);


        // limit the supported creativetypes by the ad unit setting
        if (context.request.adUnit == Constants.AdUnit.INTERSTITIAL &&
                (!settings.isEnabled(context.waterfall.adUnitSetting) || !context.waterfall.exchangeEnabled)) {
            now.creativeTypes.remove(Constants.CreativeType.VIDEO);
        }
        return now;
    }

    /**
     * Resolved with false. It is used to start PMN networks and, in hasReadyNetwork, as the second
     * fill check.
     */
    private FetchRequest getLaterLifecycle() {

        LifecycleManager lifecycle = lifecycles.get();

        FetchRequest then = lifecycle.resolveRequest(context.request, false);
        return then;
    }

    /**
     * Only sets the flag; fetches already in flight and registered listeners still run to
     * completion.
     */
    public void retire() {
        log.log("retiring agent (" + this + ")...");
        retired = true;
    }

    //Check if there's an adapter that we can still expect to have content available from
    boolean hasReadyNetwork(String pmnId, Constants.CreativeType creativeType) {
        // An entry counts only when its network equals pmnId, its creative type matches, and its
        // adapter has fill for both the current and the later lifecycle.
        for (Waterfall.Entry entry : relyingOn) {
            final NetworkAdapter adapter = adapters.get(entry.network);
            boolean availableNow = adapter.hasFill(this.getCurrentLifecycle());
            boolean availableLater = adapter.hasFill(this.getLaterLifecycle());
            boolean status = availableNow && availableLater;
            if(creativeType == entry.creativeType && pmnId.equals(entry.network) && status){
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the exchange ad cached for the later lifecycle narrowed to the single creative type
     * from getCreativeType. If it is a programmatic response that the named PMN adapter accepts,
     * the cached ad is removed and handed to fillPmnAd, and true is returned. Every other case
     * returns false and leaves the cache as it was.
     */
    static boolean processPmnExchangeAd(WaterfallAgent agent, ExchangeAdapter adapter, Constants.CreativeType type) {
        LifecycleManager lifecycle = agent.lifecycles.get();
        FetchRequest fetchRequest = agent.context.request;
        FetchRequest later = lifecycle.resolveRequest(fetchRequest, false);
        // Copies the later request but replaces its creative types with the single type chosen by
        // getCreativeType, so the cache lookup matches what the exchange was asked for.
        FetchRequest fetchLifecycle = new FetchRequest(later.adUnit, later.tag, later.source, later.properties,
                CollectionUtils.setOf(new Constants.CreativeType[]{agent.getCreativeType(later)}));

        NetworkAdapter.CachedAd cachedAd = adapter.getCachedAd(fetchLifecycle);

        if (cachedAd != null && cachedAd instanceof ExchangeCachedAd) {

            agent.log.log("processPMNExchangeAd cachedAd = " + cachedAd);

            // The cached ad contains the PMNAd
            ExchangeAdResponseProgrammatic response = ((ExchangeCachedAd) cachedAd).response;
            final PMNAd pmnAd = response.getContent();

            // The cached ad is removed only once a PMN adapter accepts it. On a rejected response
            // it stays in the cache, for the exchange entry that is reported instead.
            NetworkAdapter networkAdapter = agent.adapters.get(pmnAd.pmnId);

            if (networkAdapter instanceof PmnAdapter) {
                PmnAdapter pmnAdapter = (PmnAdapter) networkAdapter;

                if (pmnAdapter.acceptsResponse(type, response)) {
                    adapter.removeCachedAd(cachedAd);
                    // The placement name becomes context.pmnCreative once fillPmnAd's start
                    // callback reports success.
                    final String creative = pmnAdapter.getPlacementName(type);
                    agent.log.log("processPMNExchangeAd success for network: " + pmnAd.pmnId + " [" + type + "]");
                    agent.fillPmnAd(pmnAd, type, creative);
                    return true;
                } else {
                    agent.log.log("fillPMNResponse failed for network: " + pmnAd.pmnId + " [" + type + "]");
                }
            } else {
                agent.log.log("processPMNExchangeAd cannot find PMN adapter for " + pmnAd.pmnId);
            }
        }

        return false;
    }
}
