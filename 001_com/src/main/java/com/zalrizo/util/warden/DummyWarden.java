/*
 * Shared no-op cancelable, reachable through one static instance whose cancel does nothing.
 */
package com.zalrizo.util.warden;

public class DummyWarden implements ICancelable {
    private final static DummyWarden instance = new DummyWarden();

    public void cancel() {
    }

    public static DummyWarden getInstance() {
        return instance;
    }
}
