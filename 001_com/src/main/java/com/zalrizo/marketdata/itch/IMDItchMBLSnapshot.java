/*
 * Read view of a level book: depth limit, per-side depth and levels.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchMBLSnapshot {
    int getMaxDepth();
    int getDepth(byte side);
    IMDItchMBLLevelInfo getPriceLevel(byte side, int level);
}
