package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.RPTRecordEvent;

/**
 * Classes implementing this interface are used by the corresponding 
 * IRPTDataSource implementations to assign keys to generated record 
 * events.  This allows event sequences to be grouped by application code 
 * allowing record matching or base/delta event calculation.
 * <br/>
 * 
 * All implementations of this interface are instantiated by the 
 * IRPTDataSource implementation.
 */
public interface IRDKeyBuilder {
    /// <constant value="KeyBuilder" />
    public static final String CFG_RD_KEY_BUILDER = "KeyBuilder";

    /**
     * Creates a key based on a base, delta pairing of RPTRecordEvents.  This 
     * method is called on-the-fly as each RPTRecordEvent is created within 
     * IRPTDataSource implementations.
     * 
     * @param event <code>RPTRecordEvent</code> to key.
     * 
     * @return key represented as a <code>String</code>.
     */
    public String buildKey(RPTRecordEvent event);
}
