/*
 * Extracts state for a listener, with the helper giving access to the event source.
 */
package com.zalrizo.report;

public interface IRPTStateExtractor {

    public void extractState(IRPTEventListener eventListener, IRPTStateExtractorHelper eventSourceHelper);
}
