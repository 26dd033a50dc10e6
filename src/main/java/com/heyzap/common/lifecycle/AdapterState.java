/*
 * Enumerates adapter states; only STARTED is defined.
 */
package com.heyzap.common.lifecycle;

public enum AdapterState {
    STARTED
}
