package com.zalrizo.report.converter;

import com.zalrizo.report.RPTEvent;

import java.io.IOException;
import java.io.Writer;

/**
 * An interface that defines a way to export data accumulated within
 * RPTEvent
 */
public interface IRPTEventDataExporter {

    /**
     * Writes event data to <code>writer</code>
     * 
     * @param event an event to be read
     * @param writer a writer that is passed to the exporter for writing 
     *               event(s)'s data
     * @throws IOException in case of any error accessing writer
     */
    void exportEventData(RPTEvent event, Writer writer) throws IOException;

}
