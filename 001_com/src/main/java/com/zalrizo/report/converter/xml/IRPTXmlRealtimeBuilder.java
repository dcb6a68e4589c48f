/*
 * Contract for a builder that keeps an XML view updated from live events: it can start and stop
 * listening on a source, and read the current XML.
 */
package com.zalrizo.report.converter.xml;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.util.xml.XMLData;

public interface IRPTXmlRealtimeBuilder {
    void startListening(IRPTEventSource eventSource, IRPTStateQuery stateQuery)
            throws RPTAccessException, RPTIllegalListenerException;
    void stopListening(IRPTEventSource eventSource) throws RPTAccessException;
    XMLData getXmlData();
}
