/*
 * A price and a size, extended with a time and an id.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchBBOPriceSizeTime extends IMDItchPriceSize {
    long getTime();
    long getId();
}
