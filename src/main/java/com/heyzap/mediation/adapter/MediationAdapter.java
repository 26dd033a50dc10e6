/*
 * Static helpers for network adapters: trace debug-logs whichever method calls it, and
 * ConfigurationError is the checked error an adapter's onInit throws.
 */
package com.heyzap.mediation.adapter;

import com.heyzap.internal.Logger;

public final class MediationAdapter {

    private MediationAdapter() {
    }

    /** Debug-logs the method that calls it. */
    public static void trace() {
        // Frame 0 is trace itself, so frame 1 is the method that called it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Logger.debug(caller.getClassName() + "." + caller.getMethodName());
    }

    public static class ConfigurationError extends Exception {
        public ConfigurationError(String message) {
            super(message);
        }
    }
}
