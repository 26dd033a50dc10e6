package com.heyzap.common.lifecycle;

/** The outcome of one adapter fetch: success, or the failure in error. */
public class FetchStatus {
    public final boolean success;
    public final FetchFailure error;

    public FetchStatus(FetchFailure error) {
        // success is true exactly when no error is given.
        this.success = error == null;
        this.error = error;
    }

    @Override
    public String toString() {
        return success ? "success" : "failure (" + error + ")";
    }
}
