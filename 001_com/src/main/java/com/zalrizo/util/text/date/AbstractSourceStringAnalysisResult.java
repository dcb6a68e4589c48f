/*
 * Shared base for analysis results, holding whether the part matched and the source index to
 * continue from, or, on failure, where matching was attempted.
 */
package com.zalrizo.util.text.date;

abstract class AbstractSourceStringAnalysisResult implements ISourceStringAnalyzer.ISourceStringAnalysisResult {
    private final int currentSourceStringIndex;
    private final boolean success;

    AbstractSourceStringAnalysisResult(boolean success, int currentSourceStringIndex) {
        this.success = success;
        this.currentSourceStringIndex = currentSourceStringIndex;
    }

    public int getCurrentSourceStringIndex() {
        return currentSourceStringIndex;
    }

    public boolean isSuccess() {
        return success;
    }
}
