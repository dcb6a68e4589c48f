/*
 * One book level: price and size, plus ordNum and a time.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchMBLLevelInfo extends IMDItchPriceSize {
    long getOrdNum();
    long getTime();
}
