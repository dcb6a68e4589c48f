/*
 * Writes a snapshot through the shared XML exporter, wrapping the inherited output in a single
 * ReportData root element.
 */
package com.zalrizo.report.converter.xml;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.converter.RPTSnapshotBuilder;

import java.io.IOException;
import java.io.Writer;

public class RPTXmlSnapshotBuilder extends RPTSnapshotBuilder {
    public RPTXmlSnapshotBuilder() {
        super(RPTXmlEventDataExporter.getInstance());
    }

    /**
     * Synchronized, so calls on one builder run one at a time. The output is <ReportData>, then
     * whatever the inherited makeSnapshot writes, then </ReportData>.
     */
    public synchronized void makeSnapshot(IRPTEventSource eventSource, IRPTStateQuery query, Writer out)
        throws RPTAccessException, IOException {
        out.write('<');
        out.write(ROOT_ELEMENT_NAME);
        out.write('>');
        super.makeSnapshot(eventSource, query, out);
        out.write("</");
        out.write(ROOT_ELEMENT_NAME);
        out.write('>');
    }

    private static final String ROOT_ELEMENT_NAME = "ReportData";
}
