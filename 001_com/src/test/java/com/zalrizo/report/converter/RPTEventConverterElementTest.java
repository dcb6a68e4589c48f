/*
 * Reuses the table report test's system setup to run converters named by identifier. One chain
 * report turns a record event into an XML event, and a second chains that converter with its
 * inverse and hands back a record event. A lone converter element must keep its converter when it
 * is given a spec naming an unknown one.
 */
package com.zalrizo.report.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.converter.xml.RPTXmlEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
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
 * The converters the converter system registers from its configuration, chained in a report:
 * a record event is turned into XML and back.
 */
public class RPTEventConverterElementTest {

    /**
     * Shares the table report test's setup, so both classes start the same report system.
     */
    @BeforeClass
    public static void start() throws Exception {
        RPTTableReportTest.startReportSystem();
    }

    @AfterClass
    public static void stop() {
        RPTTableReportTest.stopReportSystem();
    }

    @Test
    public void recordEventPassesThroughXmlAndBack() throws Exception {
        // toXml holds only recordToXml, so its listener sees the XML form of the event.
        IRPTReport toXml = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("toXml",
            new IRPTElementSpec[] { new RPTEventConverterElementSpec("recordToXml") }));
        // roundTrip runs recordToXml and then xmlToRecord, so its listener sees a record event
        // rebuilt from XML.
        IRPTReport roundTrip = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("roundTrip",
            new IRPTElementSpec[] { new RPTEventConverterElementSpec("recordToXml"), new RPTEventConverterElementSpec("xmlToRecord") }));
        try {
            final List<RPTEvent> xml = new ArrayList<RPTEvent>();
            final List<RPTEvent> records = new ArrayList<RPTEvent>();
            // Each listener keeps only the event type its chain should end with.
            toXml.addListener(new IRPTEventListener() {
                public void processEvent(RPTEvent event) {
                    if (event instanceof RPTXmlEvent)
                        xml.add(event);
                }
            }, null);
            roundTrip.addListener(new IRPTEventListener() {
                public void processEvent(RPTEvent event) {
                    if (event instanceof RPTRecordEvent)
                        records.add(event);
                }
            }, null);
            IRPTRecordContext context = RPTTableReportTest.ordersContext();
            RPTRecordEvent event = new RPTRecordEvent(this, new RPTRecordEventContext(context), RPTRecordEvent.EVENT_RECORD_INSERTED,
                RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false);
            toXml.processEvent(event);
            roundTrip.processEvent(event);

            // Both counts are checked right after processEvent with no wait, so each chain must
            // deliver on the calling thread.
            assertEquals(1, xml.size());
            assertTrue(((RPTXmlEvent) xml.get(0)).getXMLData().toString().contains("IBM"));
            assertEquals(1, records.size());
            // The rebuilt record must carry the original identifier, symbol and quantity, so these
            // survive the XML form.
            IRPTRecord record = ((RPTRecordEvent) records.get(0)).getNewRecord();
            assertEquals("1", record.getIdentifier());
            assertEquals("IBM", RPTUtilityFunctions.getStringFieldValueFromRecord(record, "Symbol"));
            assertEquals(100.0, record.getNumericFieldValueAt(record.getRecordContext().getFieldIndex("Qty")), 0);
        } finally {
            // Unregistered in finally, so a failure leaves neither name registered.
            RPTSystem.getReportManager("local").unregisterReport("toXml");
            RPTSystem.getReportManager("local").unregisterReport("roundTrip");
        }
    }

    @Test
    public void specWithAnUnknownConverterLeavesTheElementConvertingAsBefore() throws Exception {
        // Built directly from a spec, outside any report, so it can be checked on its own.
        RPTEventConverterElement element = new RPTEventConverterElement(new RPTEventConverterElementSpec("recordToXml"));
        try {
            // An unknown converter identifier must throw the structure exception; fail catches the
            // case where it is accepted silently.
            element.setSpec(new RPTEventConverterElementSpec("noSuchConverter"));
            fail();
        } catch (RPTConverterElementStructureException e) {
            // expected
        }
        final List<RPTEvent> xml = new ArrayList<RPTEvent>();
        element.addListener(new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                if (event instanceof RPTXmlEvent)
                    xml.add(event);
            }
        }, null);
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        element.processEvent(new RPTRecordEvent(this, new RPTRecordEventContext(context), RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));
        // One XML event and the old identifier show that the failed setSpec left both the
        // converter and the spec in place.
        assertEquals(1, xml.size());
        assertEquals("recordToXml", element.getConverterElementSpec().getConverterIdentifier());
    }
}
