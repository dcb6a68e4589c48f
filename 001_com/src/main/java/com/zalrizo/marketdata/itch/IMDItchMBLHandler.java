/*
 * Callbacks for a level-based book: a full snapshot, then inserts, removals and changes, each one
 * addressed by side and level index.
 */
package com.zalrizo.marketdata.itch;

public interface IMDItchMBLHandler {
    void onSnapshot(IMDItchMBLSnapshot snapshot);
    void onInsertLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level);
    void onRemoveLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level);
    void onChangeLevel(IMDItchMBLLevelPointer location, IMDItchMBLLevelInfo level);
}
