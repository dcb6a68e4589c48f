package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;

/**
 * Listener allowing streaming data sources to publish <code>IRDRecord</code>
 * instances obtained from incoming feeds.
 */
public interface IRDSourceListener {
    /**
     * Notification from record data source denoting a new or updated record in
     * a source data stream.
     * 
     * @param record <code>IRDRecord</code> added or updated in the stream.
     */
    public void processRecord(IRDRecord record);

    /**
     * Notification from record data source denoting successful unsubscription.
     * 
     * @param subscriptionId <code>String</code> indentifying the unsubscription.
     */
    public void onUnsubscribeComplete(String subscriptionId);
    
}
