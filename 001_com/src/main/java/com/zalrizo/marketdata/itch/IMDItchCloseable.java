package com.zalrizo.marketdata.itch;

/**
 * Interface representing subscription to market data.
 */
public interface IMDItchCloseable extends AutoCloseable {
    /**
     * Closes subscription to the data.
     */
    @Override
    void close();
}
