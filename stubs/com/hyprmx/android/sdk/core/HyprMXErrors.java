// Stand-in for the HyprMX SDK: errors reported to placement listeners.
package com.hyprmx.android.sdk.core;

public enum HyprMXErrors {
    NO_AD_LOADED
}
