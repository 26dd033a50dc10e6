/*
 * Immutable pair of counts handed to an agent through AgentContext.
 */
package com.heyzap.mediation.agent;

public class AgentLimits {
    public final int readyCount;
    public final int maxLoad;

    public AgentLimits(int readyCount, int maxLoad) {
        this.readyCount = readyCount;
        this.maxLoad = maxLoad;
    }
}
