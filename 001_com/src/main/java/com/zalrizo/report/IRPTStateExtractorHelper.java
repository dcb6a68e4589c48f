/*
 * Gives a state extractor access to the event source it works on.
 */
package com.zalrizo.report;

public interface IRPTStateExtractorHelper {

    public IRPTEventSource getEventSource();
}
