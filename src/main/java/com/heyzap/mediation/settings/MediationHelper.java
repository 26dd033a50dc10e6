package com.heyzap.mediation.settings;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.mediation.agent.WaterfallAgent;

import java.util.Set;

/** The mediation settings: which ad-unit settings are on, and, once known, their fetch result. */
public class MediationHelper extends SettableFuture<WaterfallAgent.FetchResult> {
    /**
     * A membership test only, so an empty set disables every ad-unit setting. The helper is also a
     * future, completed with the fetch result.
     */
    private final Set<String> enabledAdUnitSettings;

    public MediationHelper(Set<String> enabledAdUnitSettings) {
        this.enabledAdUnitSettings = enabledAdUnitSettings;
    }

    public boolean isEnabled(String adUnitSetting) {
        return enabledAdUnitSettings.contains(adUnitSetting);
    }
}
