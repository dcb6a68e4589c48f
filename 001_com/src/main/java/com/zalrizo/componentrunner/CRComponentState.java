/*
 * Lifecycle states that components return from their initialize and uninitialize calls.
 */
package com.zalrizo.componentrunner;

public enum CRComponentState {
    READY,
    UNINITIALIZED,
    WAITING_FOR_DEPENDENCIES
}
