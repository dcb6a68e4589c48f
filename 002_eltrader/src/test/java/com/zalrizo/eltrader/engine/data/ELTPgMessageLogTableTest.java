/*
 * Writes FIX messages into the SQL message log on PostgreSQL through ELTMessageLogFacility and
 * reads them back, and drives ELTEngineDbAdmin's backup, clear and restore of the log's incoming
 * table. setUp brings up GlobalSystem and ELTSystem from a bootstrap resource, loads the CLIENT1
 * connection configuration and installs a proxy engine manager that answers only configuration
 * questions, before the log facility is created. Before each test the incoming table and the
 * history table are emptied, so the row counts asserted start from zero.
 */
package com.zalrizo.eltrader.engine.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConfigManager;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtilTest;
import com.zalrizo.eltrader.engine.ELTMessageLogFacility;
import com.zalrizo.eltrader.engine.IELTConfigManager;
import com.zalrizo.eltrader.engine.IELTConnectionConfig;
import com.zalrizo.eltrader.engine.IELTEngineManager;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.util.CmdArgParser;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.log.LogFacilityManager;
import com.zalrizo.util.xml.XMLData;

/**
 * The SQL message log on PostgreSQL (127.0.0.1, database zalrizo): messages
 * written through ELTMessageLogFacility come back from its tables. Run from the module folder.
 */
public class ELTPgMessageLogTableTest {

    private static final String RES = "file://src/test/resources/com/zalrizo/eltrader/engine/data/";
    private static final ELTConnectionName CONNECTION = new ELTConnectionName("CLIENT1");

    /**
     * Target of the backup in the admin test; cleared before every test alongside the incoming
     * table.
     */
    private static final String HIST_TABLE = "EltToolsHistMessageLog";

    private static IELTConnectionConfig config;
    private static ELTMessageLogFacility log;

    @BeforeClass
    public static void setUp() throws Exception {
        // a test class run before this one in the same JVM may have left the process initialized
        GlobalSystem.uninitialize();
        // the engine's start behind the licence check: what ELTSystem.initialize() calls
        XMLData bootstrap = new XMLData(RES + "msglog-bootstrap.xml");
        // The bootstrap names its FIX metadata by resource; it is replaced with the path that
        // writeFixMetaData returns.
        bootstrap.getDocumentPart("ELTSystem", true).setAttributeValue("fixMetaDataResource", ELTEngineUtilTest.writeFixMetaData(false));
        // The type MessageLogTest selects the bootstrap section; the admin tests pass the same
        // type on their command lines.
        GlobalSystem.initialize(bootstrap, "MessageLogTest");
        ELTSystem.setLogFacility(LogFacilityManager.getLogFacility("engine"));
        ELTSystem.initMetadata();
        ELTSystem.initialize(new Configurator(GlobalSystem.getConfigProperties()), XMLData.EMPTY_DOCUMENT, true);

        ELTConfigManager configManager = new ELTConfigManager();
        configManager.setProperties(UserTicket.getSystemTicket(), new XMLData("file://config/engine-client.xml"));
        // This configuration is passed to every writeMessage call as the connection the message
        // belongs to.
        config = configManager.getConnectionConfig(UserTicket.getSystemTicket(), CONNECTION);
        // the engine manager answers the log's questions about its connections from this
        // configuration (its own constructor runs the licensed host limit, so it is not made here)
        ELTSystem.setEngineManager((IELTEngineManager) Proxy.newProxyInstance(IELTEngineManager.class.getClassLoader(),
                new Class<?>[] {IELTEngineManager.class}, (proxy, method, args) -> {
                    // Any engine manager method not declared by IELTConfigManager throws, so a
                    // call the log makes outside configuration lookups shows up as a failure.
                    if (method.getDeclaringClass() != IELTConfigManager.class)
                        throw new UnsupportedOperationException(method.getName());
                    return method.invoke(configManager, args);
                }));

        // Only the database alias is given; the tests obtain the table name from getInTableName
        // rather than assuming it.
        log = new ELTMessageLogFacility(XMLData.valueOf("<MessageLogFacility databaseAlias='msglog'/>"));
    }

    @Before
    public void clearTables() throws Exception {
        SQLdb db = Database.getDB("msglog");
        // A fresh statement is created for each DELETE, and both tables are emptied so every test
        // sees only what it writes.
        db.executeUpdate(db.getConnection().createStatement(), "DELETE FROM " + log.getInTableName());
        db.executeUpdate(db.getConnection().createStatement(), "DELETE FROM " + HIST_TABLE);
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    /**
     * Fills the FIX 4.2 standard tags 49 SenderCompID, 56 TargetCompID, 34 MsgSeqNum, 11 ClOrdID,
     * 55 Symbol, 54 Side and 38 OrderQty; tag 16580 gets messageId. For example, message("D", 2,
     * 2) yields ClOrdID ORD2 with sequence number 2.
     */
    private static ELTMessage message(String type, int seqNum, int messageId) {
        ELTMessage message = ELTMessageFactory.createMessage(type, "FIX.4.2");
        message.setFieldValue(49, "CLIENT1");
        message.setFieldValue(56, "SERVER");
        message.setFieldValue(34, seqNum);
        message.setFieldValue(16580, messageId);
        message.setFieldValue(11, "ORD" + seqNum);
        message.setFieldValue(55, "MSFT");
        message.setFieldValue(54, "1");
        message.setFieldValue(38, 100);
        return message;
    }

    @Test
    public void storedMessagesAreReadBack() throws Exception {
        // Tags 40 OrdType and 44 Price are added; the price 12.5 is later compared exactly, with
        // delta 0.
        ELTMessage order = message("D", 2, 2);
        order.setFieldValue(40, "2");
        order.setFieldValue(44, 12.5);
        // Written with true; the assertions below read it back under mode 0, the sent messages.
        log.writeMessage(config, order, 1, true);
        // The message id is 536870911 + 3, which is 536870914; the sequence number is 3.
        ELTMessage report = message("8", 3, 536870911 + 3);
        report.setFieldValue(17, "EXEC1");
        report.setFieldValue(39, "0");
        // Tag 58 Text is long, and comparing it in full after the read shows nothing was cut off.
        report.setFieldValue(58, "a text that makes the stored message longer than a short column would hold:"
                + " 0123456789 0123456789 0123456789 0123456789");
        // Written with false, so per the assertions it comes back under mode 1, the received
        // messages.
        log.writeMessage(config, report, 2, false);

        // The cast of null selects the String overload of readMessages.
        Vector<ELTMessage> sent = log.readMessages(CONNECTION, 0, (String) null, "FIX.4.2");
        assertEquals(1, sent.size());
        assertEquals("D", sent.get(0).msgType());
        assertEquals("ORD2", sent.get(0).getFieldValue(11).stringValue());
        assertEquals(12.5, sent.get(0).getFieldValue(44).doubleValue(), 0);
        assertEquals(2, sent.get(0).msgSeqNum());

        Vector<ELTMessage> received = log.readMessages(CONNECTION, 1, (String) null, "FIX.4.2");
        assertEquals(1, received.size());
        assertEquals("8", received.get(0).msgType());
        assertEquals("EXEC1", received.get(0).getFieldValue(17).stringValue());
        assertEquals(report.getFieldValue(58).stringValue(), received.get(0).getFieldValue(58).stringValue());

        // Mode 2 returns both messages; the ordering check expects sequence number 2 before 3.
        Vector<ELTMessage> all = log.readMessages(CONNECTION, 2, (String) null, "FIX.4.2");
        assertEquals(2, all.size());
        assertTrue(all.get(0).msgSeqNum() < all.get(1).msgSeqNum());
    }

    @Test
    public void adminRestoresTheBackedUpLog() throws Exception {
        log.writeMessage(config, message("D", 2, 2), 1, true);
        // ELTEngineDbAdmin's own start on this bootstrap finds GlobalSystem and ELTSystem initialized
        ELTEngineDbAdmin admin = new ELTEngineDbAdmin(new CmdArgParser(new String[] {
                "-bootstrapDataFile", RES + "msglog-bootstrap.xml", "-type", "MessageLogTest", "-dbalias", "msglog"}));
        // The backup copies the incoming table into HIST_TABLE; clearing it afterwards leaves zero
        // rows to read, which the next assertion confirms.
        admin.backupTable(log.getInTableName(), HIST_TABLE);
        admin.clearTable(log.getInTableName());
        assertEquals(0, log.readMessages(CONNECTION, 2, (String) null, "FIX.4.2").size());

        // PostgreSQL keeps the unquoted names in lower case
        admin.restoreTable(HIST_TABLE.toLowerCase(), log.getInTableName().toLowerCase());
        // After the restore, the single message written at the start of the test is read again
        // under mode 2.
        Vector<ELTMessage> restored = log.readMessages(CONNECTION, 2, (String) null, "FIX.4.2");
        assertEquals(1, restored.size());
        assertEquals("ORD2", restored.get(0).getFieldValue(11).stringValue());
    }

    @Test
    public void adminClearsTheNamedTables() throws Exception {
        log.writeMessage(config, message("D", 2, 2), 1, true);
        // the command line as main checks it, then its steps; the table name gets the global name space
        CmdArgParser args = new CmdArgParser(new String[] {"-bootstrapDataFile", RES + "msglog-bootstrap.xml", "-type", "MessageLogTest",
                "-dbalias", "msglog", "-clearTables", "-tableNames", log.getInTableName().substring("EltTools".length())});
        // The admin is built from the same command line that is later validated and processed.
        ELTEngineDbAdmin admin = new ELTEngineDbAdmin(args);
        HashMap<String, int[]> options = new HashMap<>();
        // The admin supplies its valid options, the parser checks the arguments against them, and
        // an empty error string shows the command line was accepted before process runs the clear.
        admin.fillValidOptions(options);
        args.setValidOptionMetaData(options);
        assertEquals("", args.getErrorsString());
        admin.process(args);
        // Zero rows under mode 2 shows that process cleared the incoming table named in
        // -tableNames.
        assertEquals(0, log.readMessages(CONNECTION, 2, (String) null, "FIX.4.2").size());
    }
}
