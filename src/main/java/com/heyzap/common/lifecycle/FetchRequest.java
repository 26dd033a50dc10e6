/*
 * Describes one app request. forEntry and its Builder derive a copy for a single waterfall entry
 * that keeps the ad unit, tag, source and the same properties map but narrows the creative types
 * to that entry's. Fields are final, but the map and set are held as given.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;
import com.heyzap.mediation.waterfall.Waterfall;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** One ad request of the app: an ad unit, its tag and the creative types it may take. */
public class FetchRequest {
    public final Constants.AdUnit adUnit;
    public final String tag;
    public final String source;
    public final Map<String, String> properties;
    public final Set<Constants.CreativeType> creativeTypes;

    public FetchRequest(Constants.AdUnit adUnit, String tag, String source, Map<String, String> properties, Set<Constants.CreativeType> creativeTypes) {
        this.adUnit = adUnit;
        this.tag = tag;
        this.source = source;
        this.properties = properties;
        this.creativeTypes = creativeTypes;
    }

    /** A builder for this request narrowed to the entry's creative type. */
    public static Builder forEntry(FetchRequest request, Waterfall.Entry entry) {
        return new Builder(request, entry);
    }

    @Override
    public String toString() {
        return "FetchRequest{" + adUnit + ", tag=" + tag + ", source=" + source + ", creativeTypes=" + creativeTypes + "}";
    }

    public static class Builder {
        private final FetchRequest request;
        private final Waterfall.Entry entry;

        Builder(FetchRequest request, Waterfall.Entry entry) {
            this.request = request;
            this.entry = entry;
        }

        public FetchRequest build() {
            // Narrowing is an intersection: an interstitial request allowing STATIC and VIDEO with
            // a VIDEO entry yields {VIDEO}, while an entry of type BANNER yields an empty set.
            Set<Constants.CreativeType> types = EnumSet.noneOf(Constants.CreativeType.class);
            if (request.creativeTypes.contains(entry.creativeType)) {
                types.add(entry.creativeType);
            }
            // The properties map is shared with the source request, not copied.
            return new FetchRequest(request.adUnit, request.tag, request.source, request.properties, types);
        }
    }
}
