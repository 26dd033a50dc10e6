package com.heyzap.internal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** A mutable set of the items, in their order. */
    public static <T> Set<T> setOf(T[] items) {
        // Duplicates keep their first place: {b, a, b} gives [b, a].
        return new LinkedHashSet<T>(Arrays.asList(items));
    }
}
