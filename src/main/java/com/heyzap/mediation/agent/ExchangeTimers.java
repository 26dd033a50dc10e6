package com.heyzap.mediation.agent;

/**
 * Holder class only, and the private constructor blocks instances.
 */
public final class ExchangeTimers {

    private ExchangeTimers() {
    }

    /** Handed to each agent; nothing reads it. */
    public static class TimerSpec {
    }
}
