/*
 * State query with custom processing that builds its own flow converter element and supplies a
 * state extractor.
 */
package com.zalrizo.report;

public interface IRPTCustomProcessingStateQuery extends IRPTStateQuery {

    public IRPTElement createFlowConverterElement(IRPTStateExtractorHelper stateExtractorHelper) throws RPTIllegalListenerException;

    public IRPTStateExtractor getStateExtractor();

}
