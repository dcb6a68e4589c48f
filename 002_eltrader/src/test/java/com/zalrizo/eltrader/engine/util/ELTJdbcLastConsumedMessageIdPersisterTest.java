/*
 * Checks that ELTJdbcLastConsumedMessageIdPersister updates a row left from an earlier run whose
 * admin column is still null, instead of failing or inserting a duplicate.
 */
package com.zalrizo.eltrader.engine.util;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.xml.XMLData;

/**
 * The persister on PostgreSQL (127.0.0.1, database zalrizo), with the
 * bootstrap of the message log test.
 */
public class ELTJdbcLastConsumedMessageIdPersisterTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Clears any GlobalSystem state left by an earlier test class before initializing with the
        // message log bootstrap.
        GlobalSystem.uninitialize();
        GlobalSystem.initialize(new XMLData("file://src/test/resources/com/zalrizo/eltrader/engine/data/msglog-bootstrap.xml"), "MessageLogTest");
    }

    @AfterClass
    public static void tearDown() {
        GlobalSystem.uninitialize();
    }

    @Test
    public void nullColumnOfRowFromEarlierRunIsUpdated() throws Exception {
        ELTJdbcLastConsumedMessageIdPersister persister = new ELTJdbcLastConsumedMessageIdPersister();
        // The same "msglog" name is used below to reach the database directly.
        persister.initialize("msglog:LastIds");
        // a row left by an earlier run, with ADMIN_FROM still null
        SQLdb db = Database.getDB("msglog");
        // Emptying the table first makes the single CLIENT1 row below the only one.
        db.executeUpdate(db.getConnection().createStatement(), "DELETE FROM EltToolsLastIds");
        // Only Connection and APP_TO are set, so the other columns, ADMIN_FROM among them, stay
        // null.
        db.executeUpdate(db.getConnection().createStatement(), "INSERT INTO EltToolsLastIds ( Connection, APP_TO ) VALUES ( 'CLIENT1', 5 )");

        persister.persistAdminMessageFromCounterPartyId("CLIENT1", 7);
        // Reading 7 back shows the null column was filled in the existing row.
        assertEquals(7, persister.getLastConsumedAdminMessageFromCounterPartyId(new ELTConnectionName("CLIENT1")));
    }
}
