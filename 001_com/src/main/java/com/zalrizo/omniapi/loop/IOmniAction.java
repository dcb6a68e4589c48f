package com.zalrizo.omniapi.loop;

import com.zalrizo.omniapi.OmniSession;

/**
 * An action object. All actions are executed in a single thread (so there is no need for
 * synchronization).
 *
 * @param <R> the result's type
 */
public interface IOmniAction<R> {
    /**
     * Runs on the event-loop thread with that loop's session; invokeAndWait returns this result.
     */
    R run(OmniSession session);

    /**
     * Called instead of run when the loop is closed or closing.
     */
    void drop();
}
