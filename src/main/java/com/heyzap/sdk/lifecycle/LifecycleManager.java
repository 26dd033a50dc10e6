package com.heyzap.sdk.lifecycle;

import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchRequest;
import com.heyzap.internal.Constants;

import java.util.EnumSet;

public class LifecycleManager {

    /** A copy of the request with its own creative-type set, which the caller may narrow. */
    public FetchRequest resolveRequest(FetchRequest request, boolean now) {
        // A fresh set, so narrowing the copy leaves the caller's request untouched.
        EnumSet<Constants.CreativeType> types = EnumSet.noneOf(Constants.CreativeType.class);
        types.addAll(request.creativeTypes);
        return new FetchRequest(request.adUnit, request.tag, request.source, request.properties, types);
    }

    /** Fills empty ad units with those that show the options' creative type. */
    public FetchOptions resolveOptions(FetchOptions options) {
        // Mutates and returns the same options. Ad units already given are kept, and every ad unit
        // showing the creative type is added only when the list is empty.
        if (options.adUnits.isEmpty()) {
            for (Constants.AdUnit adUnit : Constants.AdUnit.values()) {
                if (adUnit.creativeTypes().contains(options.creativeType)) {
                    options.adUnits.add(adUnit);
                }
            }
        }
        return options;
    }
}
