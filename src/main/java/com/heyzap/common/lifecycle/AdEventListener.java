package com.heyzap.common.lifecycle;

/** Handed to a cached ad's show; nothing calls a member of it. */
public interface AdEventListener {
}
