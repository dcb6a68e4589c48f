/*
 * Contract for building a one-off XML snapshot of a source's state, as selected by a query.
 */
package com.zalrizo.report.converter.xml;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.util.xml.XMLData;

public interface IRPTXmlSnapshotBuilder {
    XMLData makeSnapshot(IRPTEventSource source, IRPTStateQuery query) throws RPTAccessException;
}
