// Stand-in for the Fyber SDK: why a request could not be made.
package com.fyber.requesters;

public enum RequestError {
    SERVER_UNREACHABLE("could not reach the server"),
    MISSING_AD_CALLBACK("interstitials need an AdRequestCallback");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
