/*
 * Read view of a price and a size, both longs.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchPriceSize {
    long getPrice();
    long getSize();
}
