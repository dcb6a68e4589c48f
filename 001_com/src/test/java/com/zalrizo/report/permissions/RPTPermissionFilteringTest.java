/*
 * Sets up a table report holding two orders and the shared orders tree, and writes the users'
 * permission files into a temporary directory. It then starts the directory, the global system
 * with security on, the security system and the security service, in that order. The state tests
 * ask each report through permissioned queries built with a user ticket, so what a user sees comes
 * from the permissions read from those files. The remaining tests build permissions directly with
 * the rowFilter and levelFilter helpers. They check how merging, and copying to another group,
 * change the expression read back for a metadata or a level.
 */
package com.zalrizo.report.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.permissions.table.RPTTableReportStatePermission;
import com.zalrizo.report.permissions.table.RPTTableStateFilteringInfo;
import com.zalrizo.report.permissions.tree.RPTTreeReportStatePermission;
import com.zalrizo.report.permissions.tree.RPTTreeStateFilteringInfo;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.query.RPTPermissionedTableStateQuery;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeReportTest;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;
import com.zalrizo.report.tree.query.RPTPermissionedNodeAcceptor;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.security.xml.XmlSecuritySystemConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The row and level filters that a user's permissions put on the state of table and tree reports:
 * the security system reads them from the directory; a restricted user sees what his expression
 * accepts, a user without the permission sees nothing, a user granted it without restriction sees
 * everything; permissions of two groups join their restrictions with OR.
 */
public class RPTPermissionFilteringTest {

    /**
     * Ticket ids and names; the names match the user folders written in start().
     */
    static final UserTicket ALICE = new UserTicket("1", "alice");
    static final UserTicket BOB = new UserTicket("2", "bob");
    static final UserTicket CAROL = new UserTicket("3", "carol");

    /**
     * As a class rule the folder exists before start() runs and is removed after stop(), so every
     * test in the class shares one directory tree.
     */
    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    /**
     * Created once in start() and unregistered in stop(); the tests only read their state.
     */
    static IRPTReport table;
    static IRPTReport tree;

    /**
     * Builds a row-filter permission holding a single restriction for one metadata id. The merge
     * tests compare a merged permission's expression with one built here from the joined text, so
     * both sides go through the same construction.
     */
    static BasePermission rowFilter(String metaDataId, String expression) {
        ParameterContainer parameters = new ParameterContainer();
        parameters.setParameterValue(RPTTableReportStatePermission.FILTERING_INFO_PARAM_ID, new RPTTableStateFilteringInfo(
            new RPTTableStateFilteringInfo.RPTRestrictionInfo[] { new RPTTableStateFilteringInfo.RPTRestrictionInfo(metaDataId, expression) }));
        return new RPTTableReportStatePermission("*", "RowFilter", parameters);
    }

    /**
     * Same as rowFilter for a tree permission, with the restriction tied to one level id or to
     * RPTTreeStateFilteringInfo.ANY_LEVEL.
     */
    static BasePermission levelFilter(String metaDataId, String levelId, String expression) {
        ParameterContainer parameters = new ParameterContainer();
        parameters.setParameterValue(RPTTreeReportStatePermission.FILTERING_INFO_PARAM_ID, new RPTTreeStateFilteringInfo(
            new RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo[] {
                new RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo(metaDataId, levelId, expression) }));
        return new RPTTreeReportStatePermission("*", "LevelFilter", parameters);
    }

    /**
     * Writes a file under the temporary root, creating the parent folders first because nested
     * paths such as Security/Users/<user> do not exist yet.
     */
    static void write(String path, String content) throws Exception {
        File file = new File(root.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The parameters are pasted into the XML as given, so callers escape markup themselves, as in
     * the "&gt;" of the level expression. An empty string gives an empty parameter list.
     */
    static String permission(String id, String parameters) {
        return "<Permission identifier=\"" + id + "\" applicationName=\"*\"><ParameterList>" + parameters + "</ParameterList></Permission>";
    }

    @BeforeClass
    public static void start() throws Exception {
        // The report system must be running before createReport is asked of the "local" manager.
        RPTTableReportTest.startReportSystem();
        table = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("permittedOrders",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty" }, "Orders", null) }));
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        // Two orders reach the table: Qty 100 on one symbol and Qty 5 on the other. An
        // unrestricted user therefore sees [5.0, 100.0], and a filter on the first symbol leaves
        // [100.0].
        table.processEvent(new RPTRecordEvent(RPTPermissionFilteringTest.class, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));
        table.processEvent(new RPTRecordEvent(RPTPermissionFilteringTest.class, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "2", "MSFT", 5, 300), false));
        // The four-order tree comes from RPTTreeReportTest; its symbol nodes sum to 137 and 5.
        tree = RPTTreeReportTest.createOrdersTree("permittedTree");

        // The users' permissions in the security folder of the directory, as the security system
        // reads them: alice is restricted, bob has neither permission, carol has both unrestricted.
        write("Security/Permissions/AllPermissions.xml", "<Permissions>"
            + "<Permission identifier=\"RowFilter\" applicationName=\"*\" implementationClass=\"" + RPTTableReportStatePermission.class.getName() + "\"/>"
            + "<Permission identifier=\"LevelFilter\" applicationName=\"*\" implementationClass=\"" + RPTTreeReportStatePermission.class.getName() + "\"/>"
            + "</Permissions>");
        // Each user gets a cfg file, but the second user (BOB) gets no permissions.xml, so he
        // holds neither permission.
        write("Security/Users/alice/alice.cfg", "password=a\n");
        write("Security/Users/alice/permissions.xml", "<Permissions>"
            + permission("RowFilter", "<Parameter identifier=\"filteringInfo\" type=\"tableFilteringInfo\"><RestrictionList>"
                + "<Restriction metaDataId=\"Orders\" expression=\"Symbol = 'IBM'\"/></RestrictionList></Parameter>")
            + permission("LevelFilter", "<Parameter identifier=\"filteringInfo\" type=\"treeFilteringInfo\"><RestrictionGroupList>"
                + "<LevelRestrictionList metaDataId=\"OrdersTree\"><Restriction levelId=\"*\" expression=\"Qty &gt; 50\"/>"
                + "</LevelRestrictionList></RestrictionGroupList></Parameter>")
            + "</Permissions>");
        write("Security/Users/bob/bob.cfg", "password=b\n");
        write("Security/Users/carol/carol.cfg", "password=c\n");
        // Both permissions are given an empty parameter list and so carry no filtering info, which
        // the state tests expect to mean no restriction.
        write("Security/Users/carol/permissions.xml", "<Permissions>" + permission("RowFilter", "") + permission("LevelFilter", "") + "</Permissions>");

        // The directory root is set to the temporary folder before any of the systems that read
        // the Security folder are initialized.
        DirectorySystem.initializeDefault(root.getRoot().getAbsolutePath());
        GlobalSystem.initialize(XMLData.valueOf("<?xml version=\"1.0\"?><Bootstrap><TestProcess>"
            + "<GlobalSystem useSecurity=\"true\"><Security/></GlobalSystem></TestProcess></Bootstrap>"), "TestProcess");
        SecuritySystem.initialize(new XmlSecuritySystemConfigProvider(XMLData.valueOf(
            "<?xml version=\"1.0\"?><Config><Security installDefaultProviders=\"true\"/></Config>")), "Security");
        // The security service is handed the internal permission provider of the security system
        // just initialized, so this call has to come after SecuritySystem.initialize.
        SecurityService.initialize(SecuritySystem.getInstance().getInternalPermissionProvider());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Both reports are removed from the shared "local" manager before it is stopped, so their
        // names are free for later test classes.
        RPTSystem.getReportManager("local").unregisterReport("permittedOrders");
        RPTSystem.getReportManager("local").unregisterReport("permittedTree");
        RPTTableReportTest.stopReportSystem();
        GlobalSystem.uninitialize();
        DirectorySystem.setDirectory(null);
        // GlobalSystem keeps its last configuration after uninitialize, so a process without
        // security is started and stopped for the tests that follow in this JVM.
        GlobalSystem.initialize(XMLData.valueOf("<?xml version=\"1.0\"?><Bootstrap><TestProcess><GlobalSystem/>"
            + "</TestProcess></Bootstrap>"), "TestProcess");
        GlobalSystem.uninitialize();
    }

    @Test
    public void tableStateKeepsTheRowsTheUsersRowFilterAccepts() throws Exception {
        // ALICE's restriction keeps only the order of Qty 100. BOB, without the permission, gets
        // an empty state, and CAROL, unrestricted, gets both orders.
        assertEquals("[100.0]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("", "Orders", true, ALICE)));
        assertEquals("[]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("", "Orders", true, BOB)));
        assertEquals("[5.0, 100.0]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("", "Orders", true, CAROL)));
        // The query's own expression applies on top of the permission's.
        assertEquals("[]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("Qty < 50", "Orders", true, ALICE)));
    }

    @Test
    public void treeStateKeepsTheNodesTheUsersLevelFilterAccepts() throws Exception {
        // At the Symbol level the nodes sum to 137 and 5. ALICE's any-level restriction Qty > 50
        // drops the node of 5, BOB sees no node, and CAROL sees both.
        assertEquals("[137.0]", RPTTreeReportTest.quantities(tree,
            new RPTPermissionedLevelNodeRecordsStateQuery("Symbol", "Qty > 0", "OrdersTree", ALICE)));
        assertEquals("[]", RPTTreeReportTest.quantities(tree,
            new RPTPermissionedLevelNodeRecordsStateQuery("Symbol", "Qty > 0", "OrdersTree", BOB)));
        assertEquals("[5.0, 137.0]", RPTTreeReportTest.quantities(tree,
            new RPTPermissionedLevelNodeRecordsStateQuery("Symbol", "Qty > 0", "OrdersTree", CAROL)));
    }

    @Test
    public void levelFilterAcceptorsThatAreEqualHaveEqualHashCodes() throws Exception {
        // A second tree metadata built from the same levels, fields and groupers is registered for
        // the test. The finally block removes it, leaving the registry as it was.
        IRPTTreeMetaData orders = (IRPTTreeMetaData) MetaDataRegistry.getInstance().getMetaData("OrdersTree");
        MetaDataRegistry.getInstance().registerMetaData(new RPTTreeMetaData("OtherTree", orders.getLevelsMetaData(),
            orders.getFieldsMetaData(), orders.getGroupersMetaData()));
        try {
            // One acceptor names no tree metadata and the other names OrdersTree. They are
            // expected equal, and equal objects must give equal hash codes to behave in hash-based
            // collections.
            RPTPermissionedNodeAcceptor anyTree = new RPTPermissionedNodeAcceptor(BOB, "Symbol", "Qty > 0", null);
            RPTPermissionedNodeAcceptor ordersTree = new RPTPermissionedNodeAcceptor(BOB, "Symbol", "Qty > 0", "OrdersTree");
            assertEquals(anyTree, ordersTree);
            assertEquals(anyTree.hashCode(), ordersTree.hashCode());
        } finally {
            MetaDataRegistry.getInstance().unregisterMetaData("OtherTree");
        }
    }

    @Test
    public void permissionsOfTwoGroupsJoinTheirRestrictionsWithOr() {
        // Merging two restrictions on the same metadata is expected to OR them. The result must
        // read the same as a permission built directly from the two texts joined with OR.
        BasePermission table = rowFilter("Orders", "Symbol = 'IBM'");
        table.merging(rowFilter("Orders", "Qty > 50"));
        assertEquals(((RPTTableReportStatePermission) rowFilter("Orders", "Symbol = 'IBM' OR Qty > 50")).getExpression("Orders"),
            ((RPTTableReportStatePermission) table).getExpression("Orders"));
        // A group with no restriction on the metadata lifts the other group's.
        BasePermission lifted = rowFilter("Orders", "Symbol = 'IBM'");
        // The merged group restricts only Trades, so it has no restriction on Orders. The OR with
        // an unrestricted group leaves Orders unrestricted, which reads back as null.
        lifted.merging(rowFilter("Trades", "Qty > 50"));
        assertNull(((RPTTableReportStatePermission) lifted).getExpression("Orders"));

        RPTTreeReportStatePermission level = (RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Qty > 50");
        // A restriction on the Side level leaves the Symbol level unrestricted, so null comes back
        // there.
        assertNull(level.getExpressionForLevel("OrdersTree", "Symbol"));
        level.merging(levelFilter("OrdersTree", "Side", "Qty < 10"));
        assertEquals(((RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Qty > 50 OR Qty < 10"))
            .getExpressionForLevel("OrdersTree", "Side"), level.getExpressionForLevel("OrdersTree", "Side"));
        // An ANY_LEVEL restriction answers for every level, here Side. The text is trimmed before
        // comparing, so surrounding spaces in the read-back expression do not matter.
        RPTTreeReportStatePermission anyLevel = (RPTTreeReportStatePermission) levelFilter("OrdersTree", RPTTreeStateFilteringInfo.ANY_LEVEL, "Qty > 50");
        assertEquals("Qty > 50", anyLevel.getExpressionForLevel("OrdersTree", "Side").trim());
    }

    @Test
    public void mergingLeavesTheMergedGroupsRestrictionUnchanged() {
        // The other permission is merged into table, which restricted only Trades, and table is
        // then merged with a second Orders restriction. The other permission must still read its
        // own single restriction afterward, so the second merge's OR must not reach the
        // restriction taken from it.
        BasePermission other = rowFilter("Orders", "Symbol = 'IBM'");
        BasePermission table = rowFilter("Trades", "Qty > 50");
        table.merging(other);
        table.merging(rowFilter("Orders", "Qty > 50"));
        assertEquals(((RPTTableReportStatePermission) rowFilter("Orders", "Symbol = 'IBM'")).getExpression("Orders"),
            ((RPTTableReportStatePermission) other).getExpression("Orders"));

        // Same check for levels: after otherLevel's Side restriction is taken in and ORed with Qty
        // < 10, otherLevel's Side expression must still be Qty > 50 alone.
        BasePermission otherLevel = levelFilter("OrdersTree", "Side", "Qty > 50");
        BasePermission level = levelFilter("OrdersTree", "Symbol", "Qty > 50");
        level.merging(otherLevel);
        level.merging(levelFilter("OrdersTree", "Side", "Qty < 10"));
        assertEquals(((RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Qty > 50")).getExpressionForLevel("OrdersTree", "Side"),
            ((RPTTreeReportStatePermission) otherLevel).getExpressionForLevel("OrdersTree", "Side"));
    }

    @Test
    public void levelOnlyTheMergedGroupRestrictsKeepsThisGroupsAccess() {
        // This group restricts only Symbol, so it is unrestricted at Side. Merged with a group
        // that restricts Side, the OR with no restriction leaves Side null.
        RPTTreeReportStatePermission level = (RPTTreeReportStatePermission) levelFilter("OrdersTree", "Symbol", "Qty > 50");
        level.merging(levelFilter("OrdersTree", "Side", "Qty < 10"));
        assertNull(level.getExpressionForLevel("OrdersTree", "Side"));

        // An ANY_LEVEL restriction does cover Side, so here the merge ORs the two: Qty > 50 OR Qty
        // < 10.
        RPTTreeReportStatePermission anyLevel = (RPTTreeReportStatePermission) levelFilter("OrdersTree", RPTTreeStateFilteringInfo.ANY_LEVEL, "Qty > 50");
        anyLevel.merging(levelFilter("OrdersTree", "Side", "Qty < 10"));
        assertEquals(((RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Qty > 50 OR Qty < 10"))
            .getExpressionForLevel("OrdersTree", "Side"), anyLevel.getExpressionForLevel("OrdersTree", "Side"));
    }

    @Test
    public void restrictionCopiedToAnotherGroupNamesThatGroupOnceLookedUp() {
        // The expression holds a $(SysVar_SecurityGroup=...) placeholder naming a group.
        // copyToGroup from Traders to Sales must give a permission whose expression names Sales
        // instead.
        RPTTableReportStatePermission table = (RPTTableReportStatePermission) rowFilter("Orders", "Symbol = '$(SysVar_SecurityGroup=Traders)'");
        // Reading the expression before copying makes the test cover a permission whose expression
        // was already looked up once.
        table.getExpression("Orders");
        assertEquals(((RPTTableReportStatePermission) rowFilter("Orders", "Symbol = '$(SysVar_SecurityGroup=Sales)'")).getExpression("Orders"),
            ((RPTTableReportStatePermission) table.copyToGroup("Traders", "Sales")).getExpression("Orders"));

        // Same check for a level restriction, read at Side before the copy.
        RPTTreeReportStatePermission level = (RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Symbol = '$(SysVar_SecurityGroup=Traders)'");
        level.getExpressionForLevel("OrdersTree", "Side");
        assertEquals(((RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Symbol = '$(SysVar_SecurityGroup=Sales)'"))
            .getExpressionForLevel("OrdersTree", "Side"),
            ((RPTTreeReportStatePermission) level.copyToGroup("Traders", "Sales")).getExpressionForLevel("OrdersTree", "Side"));
    }
}
