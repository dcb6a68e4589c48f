package com.zalrizo.marketdata.itch;

/**
 * Net order imbalance information.
 */
public interface IMDItchNOII {
    /**
     * @return Time of last imbalance message.
     */
    long getTime();

    /**
     * @return Paired quantity.
     */
    long getPairedQuantity();

    /**
     * @return Imbalance quantity.
     */
    long getImbalanceQuantity();

    /**
     * @return Direction of the imbalance.
     */
    char getImbalanceDirection();

    /**
     * @return Equilibrium price.
     */
    long getEquilibriumPrice();

    /**
     * @return Cross type.
     */
    char getCrossType();

    /**
     * @return Best price and size for the given side.
     */
    IMDItchPriceSize getBest(byte side);

    /**
     * @return Extension indicator.
     */
    char getExtension();
}
