/*
 * Contract for anything whose pending work can be cancelled.
 */
package com.zalrizo.util.warden;

public interface ICancelable {
    void cancel();
}
