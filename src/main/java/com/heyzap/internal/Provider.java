/*
 * Supplies an instance on demand; the example returns one shared LifecycleManager from it.
 */
package com.heyzap.internal;

public interface Provider<T> {
    T get();
}
