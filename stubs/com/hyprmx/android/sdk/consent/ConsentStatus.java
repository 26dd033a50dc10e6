// Stand-in for the HyprMX SDK: user consent values passed to HyprMX.
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus {
    CONSENT_DECLINED,
    CONSENT_GIVEN,
    CONSENT_STATUS_UNKNOWN
}
