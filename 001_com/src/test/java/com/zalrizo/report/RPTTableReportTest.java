/*
 * Starts the report system once per class from XML resources and the Orders metadata, then drives
 * reports through the local report manager. The tests cover a chain report with a table element
 * answering full and filtered state queries, a queuing report notifying its listener, a table
 * query's XML form, a configuration with no elements, a weight field recomputed after a change, a
 * summary holding two records with the same identity hash, and a reconnecting listener added
 * before its report exists. Each test that creates a report unregisters it by name at its end.
 */
package com.zalrizo.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.queryconverters.xml.RPTXmlTableStateQueryConverter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.system.RPTSystemDefaultInitializer;
import com.zalrizo.report.system.xml.RPTXmlSystemDefaultInitializerConfigProvider;
import com.zalrizo.report.table.RPTDefaultTableRecord;
import com.zalrizo.report.table.RPTTableData;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.RPTTableSummary;
import com.zalrizo.report.table.query.RPTTableStateQuery;
import com.zalrizo.report.util.RPTReportListenerReconnectingWrapper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.metadata.MetaDataLoaderRegistry;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report system started from its XML configuration: a table report fed with records answers
 * state queries; a weight field follows its group's total as records change.
 */
public class RPTTableReportTest {

    /**
     * Parses an XML resource looked up relative to this class's package and closes the stream
     * whether or not parsing succeeds; the other report test classes use it to load the same
     * configuration files.
     */
    public static XMLData xml(String name) throws Exception {
        InputStream in = RPTTableReportTest.class.getResourceAsStream(name);
        try {
            return new XMLData(in);
        } finally {
            in.close();
        }
    }

    /**
     * Classpath URLs of the metadata loader list and of the metadata that record contexts such as
     * Orders are built from.
     */
    public static final String METADATA_LOADERS = "classpath://com/zalrizo/report/metadata-loaders.xml";
    public static final String METADATAS = "classpath://com/zalrizo/report/metadata.xml";
    /** The GlobalSystem element's attributes that name the report metadata. */
    public static final String METADATA_ATTRIBUTES = " metadataLoadersResource=\"" + METADATA_LOADERS
        + "\" metadatasResource=\"" + METADATAS + "\"";

    /**
     * Public so other test classes can call it from their own setup. Each registry is set up only
     * when it is not already initialized, and the report system is then built from
     * report-system.xml and report-managers.xml.
     */
    @BeforeClass
    public static void startReportSystem() throws Exception {
        if (!ResourceLoader.isInitialized()) {
            ResourceLoader.initialize();
        }
        // A process's GlobalSystem loads them from its bootstrap (metadataLoadersResource, metadatasResource).
        if (!MetaDataLoaderRegistry.isInitialized())
            MetaDataLoaderRegistry.initialize(METADATA_LOADERS);
        if (!MetaDataRegistry.isInitialized())
            MetaDataRegistry.initialize(METADATAS);
        RPTSystemDefaultInitializer.initialize(new RPTXmlSystemDefaultInitializerConfigProvider(
            xml("report-system.xml"), xml("report-managers.xml")));
    }

    /**
     * Undoes startReportSystem in reverse order: the report system first, then the metadata
     * registry, then the loader registry; ResourceLoader stays initialized.
     */
    @AfterClass
    public static void stopReportSystem() {
        RPTSystemDefaultInitializer.uninitialize();
        MetaDataRegistry.uninitialize();
        MetaDataLoaderRegistry.uninitialize();
    }

    /**
     * Builds a record context from the field metadata of Orders, so field indexes come from the
     * loaded metadata.
     */
    public static IRPTRecordContext ordersContext() throws RPTException {
        return RPTUtilityFunctions.createRecordContext(
            MetaDataRegistry.getInstance().getMetaData("Orders").getFieldsMetaData());
    }

    /**
     * Builds one order record keyed by id, writing symbol, quantity and price at the indexes the
     * context gives for Symbol, Qty and Price.
     */
    public static IRPTRecord order(IRPTRecordContext context, String id, String symbol, double qty, double price) {
        RPTDefaultRecord record = new RPTDefaultRecord(id, context);
        record.setStringFieldValueAt(symbol, context.getFieldIndex("Symbol"));
        record.setNumericFieldValueAt(qty, context.getFieldIndex("Qty"));
        record.setNumericFieldValueAt(price, context.getFieldIndex("Price"));
        return record;
    }

    @Test
    public void tableReportFedWithRecordsAnswersAFilteredStateQuery() throws Exception {
        IRPTReportManager manager = RPTSystem.getReportManager("local");
        assertNotNull(manager);
        // A chain of one table element over Orders, showing Symbol, Qty and Price; the lookup
        // below checks that it was registered as orders in the local manager.
        IRPTReport report = manager.createReport(new RPTChainReportSpec("orders",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty", "Price" }, "Orders", null) }));
        assertEquals(report, RPTUtilityFunctions.getReport("local", "orders"));

        IRPTRecordContext context = ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        // Three inserts, two of them IBM, so the full state should hold 3 records and the IBM
        // filter should give 2.
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "1", "IBM", 100, 10.5), false));
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "2", "MSFT", 5, 300), false));
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "3", "IBM", 7, 11), false));

        IRPTRecord[] all = RPTUtilityFunctions.requestStateSync(report, RPTCompleteStateQuery.getDefaultInstance());
        assertEquals(3, all.length);

        // The filter keeps records whose Symbol is IBM; collecting the symbols into a set checks
        // that no other symbol slipped in.
        IRPTRecord[] ibm = RPTUtilityFunctions.requestStateSync(report, new RPTTableStateQuery("Symbol = 'IBM'"));
        Set<String> symbols = new HashSet<String>();
        for (IRPTRecord record : ibm) {
            symbols.add(RPTUtilityFunctions.getStringFieldValueFromRecord(record, "Symbol"));
        }
        assertEquals(2, ibm.length);
        assertEquals(new HashSet<String>(Arrays.asList("IBM")), symbols);
        assertTrue(RPTUtilityFunctions.isLocalReport(report));
        manager.unregisterReport("orders");
    }

    /** A listener that keeps the record events it is given. */
    private static IRPTEventListener recordEventsInto(final List<RPTEvent> received) {
        return new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                // Other event kinds the report sends are ignored, so received counts record events
                // only.
                if (event instanceof RPTRecordEvent)
                    received.add(event);
            }
        };
    }

    @Test
    public void queuingReportNotifyingInCurrentThreadPassesEventsToItsListener() throws Exception {
        IRPTReportManager manager = RPTSystem.getReportManager("local");
        // The count is checked right after processEvent with no wait, so delivery must happen on
        // the calling thread.
        IRPTReport report = manager.createReport(new RPTQueuingReportSpec(true, "queued"));
        List<RPTEvent> received = new ArrayList<RPTEvent>();
        report.addListener(recordEventsInto(received), RPTCompleteStateQuery.getDefaultInstance());

        IRPTRecordContext context = ordersContext();
        report.processEvent(new RPTRecordEvent(this, new RPTRecordEventContext(context), RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "1", "IBM", 100, 10.5), false));
        assertEquals(1, received.size());
        manager.unregisterReport("queued");
    }

    @Test
    public void tableQueryWithoutUpdateEventsKeepsThemOffThroughItsXmlForm() throws Exception {
        RPTXmlTableStateQueryConverter converter = new RPTXmlTableStateQueryConverter();
        // The query carries the IBM filter and turns update events off; after conversion to XML
        // text and back, sendUpdateEvents must still be false.
        String xml = converter.convertQueryToString(new RPTTableStateQuery("Symbol = 'IBM'", -1, false));
        assertFalse(((RPTTableStateQuery) converter.convertStringToQuery(xml)).isSendUpdateEvents());
    }

    @Test
    public void reportSystemWithoutElementsConfigurationHasNoElementSystems() throws Exception {
        // A ReportSystem element with no children still gives a provider, and it reports no
        // element systems and no element types.
        RPTXmlSystemDefaultInitializerConfigProvider provider = new RPTXmlSystemDefaultInitializerConfigProvider(
            XMLData.valueOf("<Config><ReportSystem/></Config>"), xml("report-managers.xml"));
        assertEquals(0, provider.getElementSystemCount());
        assertEquals(0, provider.getElementTypeCount());
    }

    @Test
    public void weightFollowsTheGroupTotalAfterANegativeValueChanges() throws Exception {
        IRPTReportManager manager = RPTSystem.getReportManager("local");
        IRPTReport report = manager.createReport(new RPTChainReportSpec("weights",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty", "QtyWeight" }, "OrderWeights", null) }));
        try {
            IRPTRecordContext context = ordersContext();
            RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
            // Both records are IBM and share a group: the inserts give quantities 10 and -4, then
            // record 2 changes to 10, making the total 20 and each weight 10 / 20 = 0.5.
            report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "1", "IBM", 10, 1), false));
            report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "2", "IBM", -4, 1), false));
            report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_CHANGED, order(context, "2", "IBM", 10, 1), false));

            IRPTRecord[] records = RPTUtilityFunctions.requestStateSync(report, RPTCompleteStateQuery.getDefaultInstance());
            assertEquals(2, records.length);
            for (IRPTRecord record : records) {
                assertEquals(0.5, record.getNumericFieldValueAt(record.getRecordContext().getFieldIndex("QtyWeight")), 1e-9);
            }
        } finally {
            // Unregistered in finally, so a failed assertion does not leave weights registered.
            manager.unregisterReport("weights");
        }
    }

    @Test
    public void summaryKeepsTheTotalOfEachOfTwoRecordsWithTheSameIdentityHash() throws Exception {
        RPTTableData data = new RPTTableData(new RPTTableElementSpec(new Object[] { "Symbol", "Qty", "QtyWeight" }, "OrderWeights", null));
        Map<Integer, RPTDefaultTableRecord> byIdentityHash = new HashMap<Integer, RPTDefaultTableRecord>();
        RPTDefaultTableRecord first = null;
        RPTDefaultTableRecord second = null;
        // Creates records until HashMap.put returns an earlier record stored under the same
        // identityHashCode; first is that earlier record and second the newest. The map keeps each
        // record alive, so the match is between two live, distinct objects.
        for (int i = 0; first == null; i++) {
            second = new RPTDefaultTableRecord(String.valueOf(i), data);
            first = byIdentityHash.put(System.identityHashCode(second), second);
        }
        first.setStringFieldValueAt("IBM", data.getFieldIndex("Symbol"));
        first.setNumericFieldValueAt(10, data.getFieldIndex("Qty"));
        second.setStringFieldValueAt("MSFT", data.getFieldIndex("Symbol"));
        second.setNumericFieldValueAt(5, data.getFieldIndex("Qty"));
        // Fed both records, the summary must keep each one's own total at index 0, 10 and 5,
        // rather than letting one overwrite the other.
        RPTTableSummary summary = new RPTTableSummary(data);
        summary.recordAdded(first);
        summary.recordAdded(second);
        assertEquals(10, summary.getTotalValueAt(0, first), 1e-9);
        assertEquals(5, summary.getTotalValueAt(0, second), 1e-9);
    }

    @Test
    public void listenerAddedAgainAfterAFailedFirstAddReceivesEvents() throws Exception {
        List<RPTEvent> received = new ArrayList<RPTEvent>();
        IRPTEventListener listener = recordEventsInto(received);
        try {
            // The report does not exist yet, so this first add may fail; the failure is swallowed
            // so the second add can be tested once the report exists.
            RPTReportListenerReconnectingWrapper.addReportListener("local", "later", RPTCompleteStateQuery.getDefaultInstance(), listener);
        } catch (Exception noReportYet) {
        }
        IRPTReportManager manager = RPTSystem.getReportManager("local");
        IRPTReport report = manager.createReport(new RPTQueuingReportSpec(true, "later"));
        RPTReportListenerReconnectingWrapper.addReportListener("local", "later", RPTCompleteStateQuery.getDefaultInstance(), listener);
        IRPTRecordContext context = ordersContext();
        report.processEvent(new RPTRecordEvent(this, new RPTRecordEventContext(context), RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, "1", "IBM", 100, 10.5), false));
        // Exactly one event shows that the listener is attached once, despite the earlier attempt.
        assertEquals(1, received.size());
        RPTReportListenerReconnectingWrapper.removeReportListener("local", "later", listener);
        manager.unregisterReport("later");
    }
}
