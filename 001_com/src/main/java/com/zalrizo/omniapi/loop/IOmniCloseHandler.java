/*
 * Notified after the event loop's worker has closed its session.
 */
package com.zalrizo.omniapi.loop;

public interface IOmniCloseHandler {
    void onClose();
}
