/*
 * Indexes adapters by the name each returns from getName, read once at construction.
 */
package com.heyzap.mediation.registry;

import com.heyzap.mediation.adapter.NetworkAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The set-up adapters, by network name. */
public class AdapterRegistry {
    private final Map<String, NetworkAdapter> adapters = new HashMap<String, NetworkAdapter>();

    public AdapterRegistry(Collection<? extends NetworkAdapter> adapters) {
        for (NetworkAdapter adapter : adapters) {
            // Two adapters with the same name keep only the later one, and get returns null for a
            // name not present.
            this.adapters.put(adapter.getName(), adapter);
        }
    }

    public NetworkAdapter get(String name) {
        return adapters.get(name);
    }
}
