package com.zalrizo.marketdata.itch;

/**
 * Dummy Closeable implementation, which treat close as no-op.
 */
public class MDItchDummyCloseable implements IMDItchCloseable {
    /**
     * Closing does nothing, so it may be called any number of times.
     */
    @Override
    public void close() {
    }
}
