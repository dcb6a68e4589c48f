/*
 * Feeds a chain report holding one time-series element of capacity two with three points over two
 * entities. It checks that the state keeps the last two points, oldest first, and that a removal
 * event names the point pushed out. A second test checks that copying a record into a context with
 * an extra entity leaves that entity's value unset.
 */
package com.zalrizo.report.timeseries;

import static org.junit.Assert.assertEquals;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A time series of two prices a time, with room for two points: a third point pushes out the
 * oldest, and the state gives the points kept, oldest first.
 */
public class RPTTimeSeriesElementTest {

    @BeforeClass
    public static void start() throws Exception {
        RPTTableReportTest.startReportSystem();
    }

    @AfterClass
    public static void stop() {
        RPTTableReportTest.stopReportSystem();
    }

    @Test
    public void timeSeriesKeepsTheLastPointsOfItsBuffer() throws Exception {
        // Capacity 2 under the name "Prices"; the report is unregistered in finally, so the name
        // is freed even when an assertion fails.
        IRPTReport report = RPTSystem.getReportManager("local").createReport(
            new RPTChainReportSpec("prices", new IRPTElementSpec[] { new RPTTimeSeriesElementSpec(2, "Prices") }));
        try {
            final List<String> deleted = new ArrayList<String>();
            report.addListener(new IRPTEventListener() {
                public void processEvent(RPTEvent event) {
                    // Only removal events of time-series records are collected, by the identifier
                    // of the record they carry.
                    if (event instanceof RPTTimeSeriesRecordEvent && ((RPTTimeSeriesRecordEvent) event).getAction() == RPTRecordEvent.EVENT_RECORD_REMOVED)
                        deleted.add(String.valueOf(((RPTTimeSeriesRecordEvent) event).getNewRecord().getIdentifier()));
                }
            }, null);
            // Two entities share one common field, Time, and each entity has one field, Price.
            RPTTimeSeriesRecordContext context = new RPTTimeSeriesRecordContext(new Object[] { "IBM", "MSFT" },
                new RPTRecordContext(new Object[] { "Time" }, new int[] { 6 }),
                new RPTRecordContext(new Object[] { "Price" }, new int[] { 6 }));
            RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
            // Point t has Time t and prices 100 + t and 200 + t, so t3 carries 103 and 203.
            // Inserting t3 exceeds the capacity of 2 and removes t1.
            for (int t = 1; t <= 3; t++) {
                RPTTimeSeriesRecord record = new RPTTimeSeriesRecord("t" + t, context);
                record.setCommonNumericFieldValueAt(0, t);
                record.setEntityNumericFieldValueAt(0, 0, 100 + t);
                record.setEntityNumericFieldValueAt(1, 0, 200 + t);
                report.processEvent(new RPTTimeSeriesRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, record, false));
            }

            IRPTRecord[] state = RPTUtilityFunctions.requestStateSync(report, RPTCompleteStateQuery.getDefaultInstance());
            // Kept are t2 then t3, oldest first. state[1] is t3, whose second-entity price is 200
            // + 3 = 203.
            assertEquals(2, state.length);
            assertEquals("t2", state[0].getIdentifier());
            assertEquals(203.0, ((IRPTTimeSeriesRecord) state[1]).getEntityNumericFieldValueAt(1, 0), 0);
            assertEquals("[t1]", deleted.toString());
        } finally {
            RPTSystem.getReportManager("local").unregisterReport("prices");
        }
    }

    @Test
    public void copyIntoAContextWithAnEntityTheSourceLacksLeavesItsValuesUnset() {
        RPTRecordContext common = new RPTRecordContext(new Object[] { "Time" }, new int[] { 6 });
        RPTRecordContext entity = new RPTRecordContext(new Object[] { "Price" }, new int[] { 6 });
        RPTTimeSeriesRecord source = new RPTTimeSeriesRecord("t1", new RPTTimeSeriesRecordContext(new Object[] { "IBM" }, common, entity));
        source.setEntityNumericFieldValueAt(0, 0, 101);
        // The copy's context lists an entity the source context lacks. The first entity's 101
        // carries over, and the second reads NaN, left unset.
        RPTTimeSeriesRecord copy = new RPTTimeSeriesRecord("t1",
            new RPTTimeSeriesRecordContext(new Object[] { "IBM", "MSFT" }, common, entity), source);
        assertEquals(101.0, copy.getEntityNumericFieldValueAt(0, 0), 0);
        assertEquals(Double.NaN, copy.getEntityNumericFieldValueAt(1, 0), 0);
    }
}
