package com.zalrizo.marketdata.itch;

/**
 * Interface wrapping code executing when subscription is closed.
 * @see IMDItchCloseable
 */
public interface IMDItchCloseHandler {
    /**
     * Called once the subscription closes.
     */
    void onClose();
}
