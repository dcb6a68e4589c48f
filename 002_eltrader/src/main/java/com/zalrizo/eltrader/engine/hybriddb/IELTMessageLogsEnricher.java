/*
 * Enricher contract that adds a connection's config, schedules and runs enrichment, reports its
 * extra fields and uninitializes.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.util.xml.XMLData;

public interface IELTMessageLogsEnricher
{
    public static final String CFG_MESSAGE_LOGS_ENRICHER = "MessageLogsEnricher";

    XMLData addConnection(XMLData configData);
    void uninitialize();
    void schedule();
    void enrich();
    String [] getExtraFields();
}
