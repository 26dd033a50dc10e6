/*
 * Carries one agent's fixed inputs, the request, limits and exchange timeout, plus fields filled
 * in while the agent runs.
 */
package com.heyzap.mediation.agent;

import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.mediation.waterfall.Waterfall;
import com.heyzap.sdk.ads.PMNAd;

/** The request one agent serves, and what it learns on the way. */
public class AgentContext {
    public final FetchRequest request;
    public final AgentLimits limits;
    private final long exchangeTimeoutSeconds;
    /**
     * Volatile so values the agent writes, such as the PMN ad and creative, are visible to other
     * threads that read the context.
     */
    public volatile Waterfall waterfall;
    public volatile WaterfallAgent agent;
    public volatile PMNAd pmnAd;
    public volatile String pmnCreative;

    public AgentContext(FetchRequest request, AgentLimits limits, long exchangeTimeoutSeconds) {
        this.request = request;
        this.limits = limits;
        this.exchangeTimeoutSeconds = exchangeTimeoutSeconds;
    }

    public long getExchangeTimeoutSeconds() {
        return exchangeTimeoutSeconds;
    }
}
