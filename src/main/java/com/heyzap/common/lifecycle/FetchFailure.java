/*
 * Pairs a failure reason with a message; toString joins them, e.g. NO_FILL with "empty" prints as
 * "NO_FILL: empty".
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants.FetchFailureReason;

public class FetchFailure {
    public final FetchFailureReason reason;
    public final String message;

    public FetchFailure(FetchFailureReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        return reason + ": " + message;
    }
}
