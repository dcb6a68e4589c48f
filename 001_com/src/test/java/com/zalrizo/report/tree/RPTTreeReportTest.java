/*
 * Builds grouping tree reports from order records through the "local" report manager and reads
 * them back with the tree state queries, comparing sorted quantities or group values. start()
 * brings up the global system with RPTTableReportTest's metadata attributes, then the report
 * system, then the shared Symbol / Side / OrderId tree. createOrdersTree, order and quantities are
 * also called from the permission tests. Tests that need another layout create their own report
 * under a separate name and unregister it in finally, leaving the shared report and the manager as
 * they were.
 */
package com.zalrizo.report.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.table.RPTTableMetaData;
import com.zalrizo.report.table.fields.RPTTableScriptFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeScriptFieldMetaData;
import com.zalrizo.report.tree.query.RPTLevelNodeRecordsStateQuery;
import com.zalrizo.report.tree.query.RPTLevelNodesStateQuery;
import com.zalrizo.report.tree.query.RPTRootNodeRecordsStateQuery;
import com.zalrizo.report.tree.query.RPTRootSubtreeSetStateQuery;
import com.zalrizo.report.tree.query.RPTTreeFilterStateQuery;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeLevelData;
import com.zalrizo.report.tree.xml.RPTMultiGroupingTreeElementSpecToStringConverter;
import com.zalrizo.report.tree.xml.RPTTreeFilteredRecordEventConverterElementSpecToStringConverter;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ParametersContainer;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A grouping tree report (Symbol, Side, order) fed with orders and asked through the tree state
 * queries.
 */
public class RPTTreeReportTest {

    /**
     * The shared four-order tree; the tests only query it.
     */
    static IRPTReport report;

    @BeforeClass
    public static void start() throws Exception {
        // The global system is started first, with the attribute text that
        // RPTTableReportTest.METADATA_ATTRIBUTES supplies.
        GlobalSystem.initialize(XMLData.valueOf(
            "<?xml version=\"1.0\"?><Bootstrap><TestProcess><GlobalSystem" + RPTTableReportTest.METADATA_ATTRIBUTES
            + "/></TestProcess></Bootstrap>"), "TestProcess");
        RPTTableReportTest.startReportSystem();
        report = createOrdersTree("ordersTree");
    }

    /** A Symbol / Side / order tree report fed with four orders. */
    public static IRPTReport createOrdersTree(String name) throws Exception {
        // Each level groups by its key and lists the fields its nodes carry. The last argument
        // names the tree metadata, OrdersTree, that keys and fields are read against.
        RPTGroupingTreeElementSpec spec = new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {
                new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", "Qty" }, false),
                new RPTGroupingTreeLevelSpec("Side", null, new Object[] { "Symbol", "Side", "Qty" }, false),
                new RPTGroupingTreeLevelSpec("OrderId", null, new Object[] { "OrderId", "Symbol", "Side", "Qty" }, false) },
            null, -1, -1, false, null, "OrdersTree");
        IRPTReport tree = RPTSystem.getReportManager("local").createReport(
            new RPTChainReportSpec(name, new IRPTElementSpec[] { spec }));
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        // The first symbol has BUY orders of 100 and 7 and a SELL of 30, 137 in all, so its BUY
        // node sums to 107. The second symbol has one BUY of 5. These are the sums the queries
        // below expect.
        Object[][] rows = { { "1", "IBM", "BUY", 100.0 }, { "2", "IBM", "SELL", 30.0 }, { "3", "MSFT", "BUY", 5.0 },
            { "4", "IBM", "BUY", 7.0 } };
        for (Object[] row : rows) {
            tree.processEvent(new RPTRecordEvent(RPTTreeReportTest.class, eventContext,
                RPTRecordEvent.EVENT_RECORD_INSERTED, order(context, row[0], row[1], row[2], row[3]), false));
        }
        return tree;
    }

    /** An order record of the tree: { id, symbol, side, Qty }. */
    static RPTDefaultRecord order(IRPTRecordContext context, Object id, Object symbol, Object side, Object qty) {
        // The id serves both as the record identifier and as its OrderId field. qty is cast to
        // Double, so callers must pass 100.0 rather than 100, which would throw
        // ClassCastException.
        RPTDefaultRecord record = new RPTDefaultRecord(id, context);
        record.setStringFieldValueAt((String) id, context.getFieldIndex("OrderId"));
        record.setStringFieldValueAt((String) symbol, context.getFieldIndex("Symbol"));
        record.setStringFieldValueAt((String) side, context.getFieldIndex("Side"));
        record.setNumericFieldValueAt((Double) qty, context.getFieldIndex("Qty"));
        return record;
    }

    @AfterClass
    public static void stop() throws Exception {
        // Reverses start(): the report is removed, then the report system is stopped, and the
        // global system is uninitialized last.
        RPTSystem.getReportManager("local").unregisterReport("ordersTree");
        RPTTableReportTest.stopReportSystem();
        GlobalSystem.uninitialize();
    }

    /** The Qty of each record (or subtree root) of the query's state, sorted. */
    static String quantities(IRPTStateQuery query) throws Exception {
        // Reads the shared tree.
        return quantities(report, query);
    }

    public static String quantities(IRPTReport report, IRPTStateQuery query) throws Exception {
        // The Qty index is looked up per record from its own context. Sorting makes the text
        // independent of the order in which the state comes back.
        IRPTRecord[] records = RPTUtilityFunctions.requestStateSync(report, query);
        double[] qty = new double[records.length];
        for (int i = 0; i < records.length; i++) {
            qty[i] = records[i].getNumericFieldValueAt(records[i].getRecordContext().getFieldIndex("Qty"));
        }
        Arrays.sort(qty);
        return Arrays.toString(qty);
    }

    static String groups(IRPTStateQuery query) throws Exception {
        // Each record's String.valueOf is compared, which the assertions expect to be its group
        // value; the values are sorted for the same reason as in quantities.
        IRPTRecord[] records = RPTUtilityFunctions.requestStateSync(report, query);
        String[] values = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            values[i] = String.valueOf(records[i]);
        }
        Arrays.sort(values);
        return Arrays.toString(values);
    }

    @Test
    public void treeReportFedWithRecordsGroupsAndSumsThem() throws Exception {
        // Level nodes at Symbol, then the Side nodes under the first symbol. The root path {}
        // yields the symbol nodes, whose sums are 5 and 137.
        assertEquals("[IBM, MSFT]", groups(new RPTLevelNodesStateQuery("Symbol", (Object) null)));
        assertEquals("[BUY, SELL]", groups(new RPTLevelNodesStateQuery(new Object[] { "IBM" }, "Side", (Object) null)));
        assertEquals("[5.0, 137.0]", quantities(new RPTRootNodeRecordsStateQuery(new Object[][] { {} })));
    }

    @Test
    public void rootQueriesTakeTheChildrenOfThePathsAndFilterThem() throws Exception {
        // Paths to Side nodes give the orders below them: 100 and 7, 30, and 5.
        assertEquals("[5.0, 7.0, 30.0, 100.0]",
            quantities(new RPTRootNodeRecordsStateQuery(new Object[][] { { "IBM", "BUY" }, { "IBM", "SELL" }, { "MSFT", "BUY" } })));
        // A one-element path gives the Side nodes below that symbol, 107 and 30; a path that leads
        // to no node adds nothing.
        assertEquals("[30.0, 107.0]", quantities(new RPTRootNodeRecordsStateQuery(new Object[][] { { "IBM" }, { "GOOG" } })));
        // The expression filters the children of the root: 137 passes Qty > 50, and 5 does not.
        assertEquals("[137.0]", quantities(new RPTRootNodeRecordsStateQuery(new Object[][] { {} }, "Qty > 50")));
        // Only the symbol node of 5 passes Qty < 50, so the subtree set holds that one group.
        assertEquals("[MSFT]", groups(new RPTRootSubtreeSetStateQuery(new Object[][] { {} }, "Qty < 50", "Side")));
    }

    @Test
    public void levelNodeRecordsDescendOnlyThroughAcceptedUpperLevels() throws Exception {
        // Filters apply per level. The symbol of 5 fails Qty > 50 at Symbol, so its Side nodes are
        // never reached. Under the symbol of 137, Side 107 passes and 30 fails.
        assertEquals("[107.0]", quantities(new RPTLevelNodeRecordsStateQuery(new Object[] {}, "Side",
            new Object[] { "Symbol", "Side" }, new String[] { "Qty > 50", "Qty > 50" }, "OrdersTree", false, false)));
        // null leaves the Symbol level unfiltered, so all three Side nodes, 5, 30 and 107, pass
        // Qty > 0.
        assertEquals("[5.0, 30.0, 107.0]", quantities(new RPTLevelNodeRecordsStateQuery(new Object[] {}, "Side",
            new Object[] { "Symbol", "Side" }, new String[] { null, "Qty > 0" }, "OrdersTree", false, false)));
    }

    @Test
    public void movedRecordLeavesItsNodeForAnExistingGroup() throws Exception {
        // A two-level tree of its own. Three events insert order 1 on BUY and order 2 on SELL,
        // then move order 1 to SELL.
        IRPTReport sides = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("sidesTree",
            new IRPTElementSpec[] { new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {
                new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", "Qty" }, false),
                new RPTGroupingTreeLevelSpec("Side", null, new Object[] { "Symbol", "Side", "Qty" }, false) },
                null, -1, -1, false, null, "OrdersTree") }));
        try {
            IRPTRecordContext context = RPTTableReportTest.ordersContext();
            RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
            Object[][] rows = { { "1", "BUY", RPTRecordEvent.EVENT_RECORD_INSERTED }, { "2", "SELL", RPTRecordEvent.EVENT_RECORD_INSERTED },
                { "1", "SELL", RPTRecordEvent.EVENT_RECORD_MOVED } };
            for (Object[] row : rows) {
                RPTDefaultRecord record = new RPTDefaultRecord(row[0], context);
                record.setStringFieldValueAt((String) row[0], context.getFieldIndex("OrderId"));
                record.setStringFieldValueAt("IBM", context.getFieldIndex("Symbol"));
                record.setStringFieldValueAt((String) row[1], context.getFieldIndex("Side"));
                sides.processEvent(new RPTRecordEvent(RPTTreeReportTest.class, eventContext, (Integer) row[2], record, false));
            }
            // After the move the BUY node holds no record and is expected gone, so only SELL
            // remains under the symbol.
            assertEquals("[SELL]", Arrays.toString(RPTUtilityFunctions.requestStateSync(sides,
                new RPTLevelNodesStateQuery(new Object[] { "IBM" }, "Side", (Object) null))));
        } finally {
            RPTSystem.getReportManager("local").unregisterReport("sidesTree");
        }
    }

    @Test
    public void firstChildValueSortsByALaterKeyOnlyOnTies() throws Exception {
        // Two orders under one symbol: 30 on BUY inserted first, then 100 on SELL. The symbol's
        // FirstQty is expected to be 30.0, not 100.0.
        IRPTReport firsts = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("firstsTree",
            new IRPTElementSpec[] { new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {
                new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", "FirstQty" }, false),
                new RPTGroupingTreeLevelSpec("Side", null, new Object[] { "Symbol", "Side", "Qty" }, false) },
                null, -1, -1, false, null, "OrdersTree") }));
        try {
            IRPTRecordContext context = RPTTableReportTest.ordersContext();
            for (Object[] row : new Object[][] { { "1", "BUY", 30.0 }, { "2", "SELL", 100.0 } }) {
                RPTDefaultRecord record = new RPTDefaultRecord(row[0], context);
                record.setStringFieldValueAt("IBM", context.getFieldIndex("Symbol"));
                record.setStringFieldValueAt((String) row[1], context.getFieldIndex("Side"));
                record.setNumericFieldValueAt((Double) row[2], context.getFieldIndex("Qty"));
                firsts.processEvent(new RPTRecordEvent(RPTTreeReportTest.class, new RPTRecordEventContext(context),
                    RPTRecordEvent.EVENT_RECORD_INSERTED, record, false));
            }
            IRPTRecord ibm = RPTUtilityFunctions.requestStateSync(firsts, new RPTLevelNodesStateQuery("Symbol", (Object) null))[0];
            assertEquals(30.0, ibm.getNumericFieldValueAt(ibm.getRecordContext().getFieldIndex("FirstQty")), 0);
        } finally {
            RPTSystem.getReportManager("local").unregisterReport("firstsTree");
        }
    }

    /**
     * The IBM node's value of the field in a Symbol / Side / OrderId tree with it and a second field, fed with IBM
     * orders { id, side, Qty, event type }.
     */
    static double ibmValueAfter(String field, String secondField, Object[][] rows) throws Exception {
        IRPTReport orders = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("fieldTree",
            new IRPTElementSpec[] { new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {
                new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", field, secondField }, false),
                new RPTGroupingTreeLevelSpec("Side", null, new Object[] { "Symbol", "Side", field, secondField }, false),
                new RPTGroupingTreeLevelSpec("OrderId", null, new Object[] { "OrderId", "Symbol", "Side", field, secondField }, false) },
                null, -1, -1, false, null, "OrdersTree") }));
        try {
            IRPTRecordContext context = RPTTableReportTest.ordersContext();
            for (Object[] row : rows) {
                orders.processEvent(new RPTRecordEvent(RPTTreeReportTest.class, new RPTRecordEventContext(context),
                    (Integer) row[3], order(context, row[0], "IBM", row[1], row[2]), false));
            }
            IRPTRecord ibm = RPTUtilityFunctions.requestStateSync(orders, new RPTLevelNodesStateQuery("Symbol", (Object) null))[0];
            return ibm.getNumericFieldValueAt(ibm.getRecordContext().getFieldIndex(field));
        } finally {
            RPTSystem.getReportManager("local").unregisterReport("fieldTree");
        }
    }

    @Test
    public void productFollowsTheChildrenAddedAndRemoved() throws Exception {
        // Two children give 2 × 3 = 6.
        assertEquals(6.0, ibmValueAfter("QtyProduct", "Qty", new Object[][] { { "1", "BUY", 2.0, RPTRecordEvent.EVENT_RECORD_INSERTED },
            { "2", "SELL", 3.0, RPTRecordEvent.EVENT_RECORD_INSERTED } }), 0);
        // 2 × 3 × 4 = 24, then removing the child of 3 leaves 2 × 4 = 8.
        assertEquals(8.0, ibmValueAfter("QtyProduct", "Qty", new Object[][] { { "1", "BUY", 2.0, RPTRecordEvent.EVENT_RECORD_INSERTED },
            { "2", "BUY", 3.0, RPTRecordEvent.EVENT_RECORD_INSERTED }, { "3", "BUY", 4.0, RPTRecordEvent.EVENT_RECORD_INSERTED },
            { "2", "BUY", 3.0, RPTRecordEvent.EVENT_RECORD_REMOVED } }), 0);
        // 2 × 0 = 0, then changing that child to 5 gives 2 × 5 = 10, so a zero factor is dropped
        // once it changes.
        assertEquals(10.0, ibmValueAfter("QtyProduct", "Qty", new Object[][] { { "1", "BUY", 2.0, RPTRecordEvent.EVENT_RECORD_INSERTED },
            { "2", "BUY", 0.0, RPTRecordEvent.EVENT_RECORD_INSERTED }, { "2", "BUY", 5.0, RPTRecordEvent.EVENT_RECORD_CHANGED } }), 0);
    }

    @Test
    public void allOrNoneSumKeepsItsTotalWhileASideLacksAQty() throws Exception {
        // The final Qty values are 12 and 5 on BUY and 7 on SELL, so 12 + 5 + 7 = 24, reached
        // after order 2 started with NaN.
        assertEquals(24.0, ibmValueAfter("QtyAll", "QtyAllHelper", new Object[][] { { "1", "BUY", 10.0, RPTRecordEvent.EVENT_RECORD_INSERTED },
            { "2", "BUY", Double.NaN, RPTRecordEvent.EVENT_RECORD_INSERTED }, { "3", "SELL", 7.0, RPTRecordEvent.EVENT_RECORD_INSERTED },
            { "1", "BUY", 12.0, RPTRecordEvent.EVENT_RECORD_CHANGED }, { "2", "BUY", 5.0, RPTRecordEvent.EVENT_RECORD_CHANGED } }), 0);
    }

    @Test
    public void multiGroupingSpecKeepsItsParametersThroughItsXmlForm() throws Exception {
        // Metadata named "Report parameters metadata" is registered with the Orders fields, and
        // the element type is registered as multiGroupingTree. The finally block undoes both
        // registrations.
        MetaDataRegistry.getInstance().registerMetaData(new RPTTableMetaData("Report parameters metadata",
            MetaDataRegistry.getInstance().getMetaData("Orders").getFieldsMetaData()));
        RPTElementTypeRegistry.getInstance().registerElementType("multiGroupingTree", RPTMultiGroupingTreeElementSpec.class);
        try {
            RPTMultiGroupingTreeElementSpecToStringConverter converter = new RPTMultiGroupingTreeElementSpecToStringConverter();
            // Round trip from spec to XML text and back; the Symbol parameter must come back with
            // the value it was given.
            RPTMultiGroupingTreeElementSpec spec = (RPTMultiGroupingTreeElementSpec) converter.convertStringToRPTElementSpec(
                converter.convertRPTElementSpecToString(new RPTMultiGroupingTreeElementSpec(new RPTLevelSpec[] {
                    new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", "Qty" }, false) },
                    new ParametersContainer(new String[] { "Symbol" }, new Value[] { new Value("IBM", Value.typeAlphaNumeric) }),
                    -1, null, "OrdersTree", null, null, null, 10)));
            assertEquals("IBM", spec.getParameterValue("Symbol").stringValue());
        } finally {
            RPTElementTypeRegistry.getInstance().unregisterElementType("multiGroupingTree");
            MetaDataRegistry.getInstance().unregisterMetaData("Report parameters metadata");
        }
    }

    @Test
    public void treeFilterStateQueryPassesOnlyTheNodesItsExpressionAccepts() throws Exception {
        // Without an expression both symbol nodes pass; with Qty > 50 only the node of 137 does.
        assertEquals("[IBM, MSFT]", groups(new RPTTreeFilterStateQuery(new RPTTreeFilterElementSpec("OrdersTree"))));
        assertEquals("[IBM]", groups(new RPTTreeFilterStateQuery(new RPTTreeFilterElementSpec(new BoolExpr("Qty > 50"), "OrdersTree"))));
    }

    @Test
    public void scriptFieldWithoutDependenciesHasNoParameterIds() {
        // An empty dependency list must yield an empty parameter id list, for the tree script
        // field and the table script field alike.
        assertEquals("[]", new RPTTreeScriptFieldMetaData().getParameterIds(new ArrayList<Object>()).toString());
        assertEquals("[]", new RPTTableScriptFieldMetaData().getParameterIds(new ArrayList<Object>()).toString());
    }

    @Test
    public void filteredRecordSpecWithALevelFilterThatDoesNotParseIsNotConverted() throws Exception {
        try {
            // The level filter's expression "Qty &gt;" is cut short and cannot be parsed.
            // Conversion must throw RPTCannotConvertSpecException, and fail() catches a conversion
            // that returns normally.
            new RPTTreeFilteredRecordEventConverterElementSpecToStringConverter().convertStringToRPTElementSpec(
                "<ReportElement type=\"filteredRecords\" level=\"OrderId\" filerExpression=\"Qty &gt; 1\" treeMetaDataName=\"OrdersTree\">"
                + "<LevelFiltersList><LevelFilter levelId=\"Symbol\" filterExpression=\"Qty &gt;\"/></LevelFiltersList></ReportElement>");
            fail();
        } catch (RPTCannotConvertSpecException expected) {
        }
    }

    @Test
    public void targetedLevelDataReadBackFromItsSerialFormClearsItsChanges() throws Exception {
        RPTTreeElementSpec spec = new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {
            new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", "Qty" }, false) },
            null, -1, -1, false, null, "OrdersTree");
        // The level data goes through Java serialization and comes back as RPTTreeLevelData. After
        // markAllFieldsNonChanged it must report no changed fields.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new RPTTargetedTreeLevelData(spec, 0, null));
        RPTTreeLevelData levelData = (RPTTreeLevelData) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        levelData.markAllFieldsNonChanged();
        assertEquals(false, levelData.wereFieldsChanged());
    }

    @Test
    public void multiTreeWithNoSourceMappingsPrints() throws Exception {
        // Built with null as the second argument; its printed form is a single line of dashes.
        RPTMultiTree tree = new RPTMultiTree(new RPTGroupingTreeElementSpec(new RPTLevelSpec[] {
            new RPTGroupingTreeLevelSpec("Symbol", null, new Object[] { "Symbol", "Qty" }, false) },
            null, -1, -1, false, null, "OrdersTree"), null);
        assertEquals("----------------\n", tree.toString());
    }
}
