/*
 * The first test starts a process with one activity whose Method names nothing on this class and
 * checks that activity's result code. The second stores a process with two activities, one
 * depending on the other, through a WfProcessManager under a clock-based table prefix. It loads
 * the process back with a new manager, checks the dependency, and then deletes the rows it wrote.
 * The second test is skipped when the database cannot be reached.
 */
package com.zalrizo.workflow;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.workflow.data.WfActivityTable;
import com.zalrizo.workflow.data.WfPropertiesTable;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Assume;
import org.junit.Test;

/**
 * A process runs to its end on the pool's threads, and a process manager stores processes in
 * the PostgreSQL database zalrizo on 127.0.0.1 (pg.url, pg.user and pg.password name another).
 */
public class WfProcessTest {

    private static final String URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/zalrizo");
    private static final String USER = System.getProperty("pg.user", "zalrizo");
    private static final String PASSWORD = System.getProperty("pg.password", "zalrizo");

    @Test(timeout = 10000)
    public void activityWithoutMethodEndsTheProcess() {
        WfProcess process = new WfProcess(new Configurator(), "order");
        Configurator properties = new Configurator();
        properties.put("Class", WfProcessTest.class.getName());
        properties.put("Method", "noSuchMethod");
        WfActivity activity = new WfActivity("check", properties, process);

        process.start();
        // The test expects code 1 from an activity whose method cannot be called; the timeout
        // fails the test if the run never ends.
        assertEquals(1, activity.getResult().getResultCode());
    }

    @Test(timeout = 30000)
    public void storedActivityWithoutPropertiesOfItsOwnIsLoadedWithItsDependency() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            // no database here: nothing to check
        } catch (SQLException e) {
            // assumeNoException marks the test skipped, not failed, when the connection attempt
            // throws.
            Assume.assumeNoException(e);
        }
        // The trailing braces create an anonymous subclass of SQLdb.
        SQLdb db = new SQLdb(XMLData.valueOf("<DB driver='org.postgresql.Driver' url='" + URL + "' user='" + USER + "' password='" + PASSWORD + "'/>")) {};
        // nanoTime modulo one million gives up to six digits, for example t123456, keeping this
        // run's rows apart from other runs.
        String prefix = "t" + System.nanoTime() % 1000000;
        Configurator processProperties = new Configurator();
        processProperties.put("Class", WfProcessTest.class.getName());
        processProperties.put("Method", "noSuchMethod");
        WfProcess process = new WfProcess(processProperties, "order");
        Configurator properties = new Configurator();
        properties.put("ResultOnTimeOut", "2");
        new WfActivity("check", properties, process);
        // send gets null properties, the case the test name refers to. Its dependency on check is
        // what must come back after loading.
        new WfActivity("send", null, process).addDependency("check");
        WfProcessManager manager = new WfProcessManager(prefix, db, null, null);
        try {
            manager.registerProcess(null, process);
            // A new manager on the same prefix and database reads the process that was just
            // registered.
            WfProcess loaded = new WfProcessManager(prefix, db, null, null).getProcess(null, "order");
            assertEquals("check", ((WfActivity) loaded.getActivity("send").getDependencies().next()).getId());
        } finally {
            manager.unRegisterProcess(null, "order");
            // Cleanup runs even if the assertion fails. Property rows are keyed by prefix and
            // process name, with the activity id appended for check.
            new WfActivityTable(db).deleteActivities(prefix, "order");
            new WfPropertiesTable(db).deleteProperties(prefix + "_order");
            new WfPropertiesTable(db).deleteProperties(prefix + "_order_check");
            db.closeAllConnections();
        }
    }
}
