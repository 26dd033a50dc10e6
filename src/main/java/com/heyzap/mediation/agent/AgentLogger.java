package com.heyzap.mediation.agent;

import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.internal.Logger;

/** Logs an agent's steps, each with its request's ad unit and tag. */
class AgentLogger {
    private final FetchRequest request;
    /**
     * Set after construction. Until then the log shows id 0, which is identityHashCode of null.
     */
    WaterfallAgent agent;

    AgentLogger(FetchRequest request) {
        this.request = request;
    }

    void log(String message) {
        Logger.debug("WaterfallAgent " + Integer.toHexString(System.identityHashCode(agent)) + " [" + request.adUnit + ", " + request.tag + "] " + message);
    }
}
