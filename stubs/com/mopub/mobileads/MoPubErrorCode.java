// Stand-in for the MoPub SDK: error codes passed to failure callbacks.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_NOT_FOUND,
    MRAID_LOAD_ERROR,
    VIDEO_CACHE_ERROR,
    INTERNAL_ERROR,
    CANCELLED,
    REWARD_NOT_SELECTED,
    REWARDED_CURRENCIES_PARSING_ERROR,
    VIDEO_PLAYBACK_ERROR,
    VIDEO_NOT_AVAILABLE,
    EXPIRED,
    WARMUP,
    NETWORK_TIMEOUT,
    SERVER_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_NO_FILL,
    NO_FILL,
    NETWORK_INVALID_STATE,
    NO_CONNECTION,
    VIDEO_DOWNLOAD_ERROR;

    @Override
    public String toString() {
        // Unlike MoPub's own messages, NO_FILL gives "no fill" here.
        return name().toLowerCase().replace('_', ' ');
    }
}
