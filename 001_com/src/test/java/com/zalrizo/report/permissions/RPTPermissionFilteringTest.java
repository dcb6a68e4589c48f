package com.zalrizo.report.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import com.zalrizo.report.tree.RPTTreeReportTest;
import com.zalrizo.report.tree.query.RPTPermissionedLevelNodeRecordsStateQuery;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.permissions.ParameterContainer;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The row and level filters that a user's permissions put on the state of table and tree reports:
 * a restricted user sees what his expression accepts, a user refused the permission sees nothing,
 * a user without it sees everything; permissions of two groups join their restrictions with OR.
 */
public class RPTPermissionFilteringTest {

    static final UserTicket ALICE = new UserTicket("1", "alice");
    static final UserTicket BOB = new UserTicket("2", "bob");
    static final UserTicket CAROL = new UserTicket("3", "carol");

    static IRPTReport table;
    static IRPTReport tree;

    static BasePermission rowFilter(String metaDataId, String expression) {
        ParameterContainer parameters = new ParameterContainer();
        parameters.setParameterValue(RPTTableReportStatePermission.FILTERING_INFO_PARAM_ID, new RPTTableStateFilteringInfo(
            new RPTTableStateFilteringInfo.RPTRestrictionInfo[] { new RPTTableStateFilteringInfo.RPTRestrictionInfo(metaDataId, expression) }));
        return new RPTTableReportStatePermission("*", "RowFilter", parameters);
    }

    static BasePermission levelFilter(String metaDataId, String levelId, String expression) {
        ParameterContainer parameters = new ParameterContainer();
        parameters.setParameterValue(RPTTreeReportStatePermission.FILTERING_INFO_PARAM_ID, new RPTTreeStateFilteringInfo(
            new RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo[] {
                new RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo(metaDataId, levelId, expression) }));
        return new RPTTreeReportStatePermission("*", "LevelFilter", parameters);
    }

    @BeforeClass
    public static void start() throws Exception {
        RPTTableReportTest.startReportSystem();
        table = RPTSystem.getReportManager("local").createReport(new RPTChainReportSpec("permittedOrders",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty" }, "Orders", null) }));
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        table.processEvent(new RPTRecordEvent(RPTPermissionFilteringTest.class, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));
        table.processEvent(new RPTRecordEvent(RPTPermissionFilteringTest.class, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "2", "MSFT", 5, 300), false));
        tree = RPTTreeReportTest.createOrdersTree("permittedTree");

        GlobalSystem.initialize(XMLData.valueOf("<?xml version=\"1.0\"?><Bootstrap><TestProcess>"
            + "<GlobalSystem useSecurity=\"true\"/></TestProcess></Bootstrap>"), "TestProcess");
        // The permissions the security system would hand out for the three users.
        SecurityService.initialize(new IPermissionProvider() {
            public BasePermission getPermission(UserTicket user, String permission) {
                if ("bob".equals(user.getUserId()))
                    return new NonGrantedPermission("*");
                if (!"alice".equals(user.getUserId()))
                    return null;
                if ("*.RowFilter".equals(permission))
                    return rowFilter("Orders", "Symbol = 'IBM'");
                if ("*.LevelFilter".equals(permission))
                    return levelFilter("OrdersTree", RPTTreeStateFilteringInfo.ANY_LEVEL, "Qty > 50");
                return null;
            }

            public void uninitialize() {
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        RPTSystem.getReportManager("local").unregisterReport("permittedOrders");
        RPTSystem.getReportManager("local").unregisterReport("permittedTree");
        RPTTableReportTest.stopReportSystem();
        GlobalSystem.uninitialize();
        // GlobalSystem keeps its last configuration after uninitialize, so a process without
        // security is started and stopped for the tests that follow in this JVM.
        GlobalSystem.initialize(XMLData.valueOf("<?xml version=\"1.0\"?><Bootstrap><TestProcess><GlobalSystem/>"
            + "</TestProcess></Bootstrap>"), "TestProcess");
        GlobalSystem.uninitialize();
    }

    @Test
    public void tableStateKeepsTheRowsTheUsersRowFilterAccepts() throws Exception {
        assertEquals("[100.0]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("", "Orders", true, ALICE)));
        assertEquals("[]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("", "Orders", true, BOB)));
        assertEquals("[5.0, 100.0]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("", "Orders", true, CAROL)));
        // The query's own expression applies on top of the permission's.
        assertEquals("[]", RPTTreeReportTest.quantities(table, new RPTPermissionedTableStateQuery("Qty < 50", "Orders", true, ALICE)));
    }

    @Test
    public void treeStateKeepsTheNodesTheUsersLevelFilterAccepts() throws Exception {
        assertEquals("[137.0]", RPTTreeReportTest.quantities(tree,
            new RPTPermissionedLevelNodeRecordsStateQuery("Symbol", "Qty > 0", "OrdersTree", ALICE)));
        assertEquals("[]", RPTTreeReportTest.quantities(tree,
            new RPTPermissionedLevelNodeRecordsStateQuery("Symbol", "Qty > 0", "OrdersTree", BOB)));
        assertEquals("[5.0, 137.0]", RPTTreeReportTest.quantities(tree,
            new RPTPermissionedLevelNodeRecordsStateQuery("Symbol", "Qty > 0", "OrdersTree", CAROL)));
    }

    @Test
    public void permissionsOfTwoGroupsJoinTheirRestrictionsWithOr() {
        BasePermission table = rowFilter("Orders", "Symbol = 'IBM'");
        table.merging(rowFilter("Orders", "Qty > 50"));
        assertEquals(((RPTTableReportStatePermission) rowFilter("Orders", "Symbol = 'IBM' OR Qty > 50")).getExpression("Orders"),
            ((RPTTableReportStatePermission) table).getExpression("Orders"));
        // A group with no restriction on the metadata lifts the other group's.
        BasePermission lifted = rowFilter("Orders", "Symbol = 'IBM'");
        lifted.merging(rowFilter("Trades", "Qty > 50"));
        assertNull(((RPTTableReportStatePermission) lifted).getExpression("Orders"));

        RPTTreeReportStatePermission level = (RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Qty > 50");
        assertNull(level.getExpressionForLevel("OrdersTree", "Symbol"));
        level.merging(levelFilter("OrdersTree", "Side", "Qty < 10"));
        assertEquals(((RPTTreeReportStatePermission) levelFilter("OrdersTree", "Side", "Qty > 50 OR Qty < 10"))
            .getExpressionForLevel("OrdersTree", "Side"), level.getExpressionForLevel("OrdersTree", "Side"));
        RPTTreeReportStatePermission anyLevel = (RPTTreeReportStatePermission) levelFilter("OrdersTree", RPTTreeStateFilteringInfo.ANY_LEVEL, "Qty > 50");
        assertEquals("Qty > 50", anyLevel.getExpressionForLevel("OrdersTree", "Side").trim());
    }
}
