/*
 * Addresses a book level by its side and its index within that side.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchMBLLevelPointer {
    byte getSide();
    int getLevel();
}
