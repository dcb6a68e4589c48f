package com.zalrizo.eltrader.engine.report;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.util.log.LogFacilityManager;

/**
 * Records that ELTEngineTargetingEventSource fills for connections.
 */
public class ELTEngineTargetingEventSourceTest {

    /** No engine runs here: the connection state is not read, the name still is written. */
    @Test
    public void subscribedRecordHoldsTheConnectionName() {
        ELTSystem.setLogFacility(new LogFacilityManager.ConfiguredLogFacility());
        ELTEngineTargetingEventSource source = new ELTEngineTargetingEventSource(null);
        RPTDefaultRecord record = new RPTDefaultRecord("CLIENT1",
                new RPTRecordContext(source.getRecordFieldNames(), source.getRecordFieldTypes()));

        source.subscribe("CLIENT1", record);

        assertEquals("CLIENT1", record.getStringFieldValueAt(0));
    }
}
