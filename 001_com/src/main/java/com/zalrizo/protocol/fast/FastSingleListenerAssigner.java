package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IProtocolStack;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;

/**
 * Simple implementation of listener assigner which always
 * returns the same {@link IFastListener} instance
 */
public final class FastSingleListenerAssigner implements IFastListenerAssigner {

    /**
     * Never null; checked by the constructor.
     */
    private final IFastListener listener;

    /**
     * Create listener assigner which always assigns the same listener instance to
     * every session
     * @param listener Listener instance
     */
    public FastSingleListenerAssigner(final IFastListener listener) {
        // Rejected at build time, so sessions never receive a null listener from this assigner.
        if (null == listener) {
            throw new IllegalArgumentException(IFastListener.class.getName() + " cannot be null");
        }

        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public final IFastListener getListener(
        final IProtocolStack stack) throws Exception {
        // The stack is ignored; every session shares this one listener.
        return listener;
    }
}
