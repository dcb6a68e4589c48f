/*
 * Extends the event data exporter with two methods that each write to a Writer and may throw
 * IOException.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.report.converter.IRPTEventDataExporter;

import java.io.IOException;
import java.io.Writer;

public interface IRPTAdvancedDataExporter extends IRPTEventDataExporter {
    void printStat(Writer writer) throws IOException;
    void onLastStateEventReceived(Writer writer) throws IOException;
}
