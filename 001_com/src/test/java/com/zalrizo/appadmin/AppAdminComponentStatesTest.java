/*
 * Tests how AppAdmin keeps track of component operators, using only its public calls. A stub
 * operator echoes commands, and each descriptor carries only a type and a name. Every test builds
 * its own AppAdmin and calls recover() before registering anything. The first test follows one
 * handle through register, ready, re-register and unregister. The second registers with a
 * dependency map that cannot be used, and the third saves state to a temporary directory so a
 * second AppAdmin can list the worker. GlobalSystem is set up once for the whole class.
 */
package com.zalrizo.appadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.appadmin.configprovider.AppAdminConfigProvider;
import com.zalrizo.appadmin.rmi.RMIInwardComponentOperatorAdapter;
import com.zalrizo.appadmin.rmi.RMIOutwardComponentOperatorAdapter;
import com.zalrizo.appadmin.schedule.ScheduledCommandList;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The states the app admin keeps for a component: registered under the handle built from its type
 * and name, ready once it says so, gone once it unregisters; a component registering again under the
 * same handle replaces the earlier one.
 */
public class AppAdminComponentStatesTest {

    @BeforeClass
    public static void initialize() throws Exception {
        // Run once before all tests, with an empty root element as the configuration.
        GlobalSystem.initialize(XMLData.valueOf("<AppAdminStatesTest/>"), "AppAdminStatesTest");
    }

    /**
     * executeCommand returns the command unchanged, so a test can tell the call reached this
     * object; ping always succeeds, and there is no schedule and no handle of its own.
     */
    static class Operator implements IComponentOperator {
        public String executeCommand(UserTicket userTicket, String command) {
            return command;
        }

        public boolean ping(PingDataContainer pingData) {
            return true;
        }

        public void setScheduledCommands(ScheduledCommandList scheduledCommands) {
        }

        public ScheduledCommandList getScheduledCommands() {
            return null;
        }

        public String getHandle() {
            return null;
        }
    }

    /**
     * The handle comes from these two attributes: "Gateway" and "G1" give "Gateway::G1".
     */
    private static XMLData descriptor(String type, String name) {
        XMLData data = new XMLData();
        data.setAttributeValue(ComponentOperatorData.CFG_OPERATOR_TYPE, type);
        data.setAttributeValue(ComponentOperatorData.CFG_OPERATOR_NAME, name);
        return data;
    }

    @Test
    public void componentIsRegisteredThenReadyThenGone() throws Exception {
        AppAdmin admin = new AppAdmin(new AppAdminConfigProvider());
        // Registrations wait until the admin has recovered its state.
        admin.recover();

        Operator first = new Operator();
        XMLData registered = admin.registerComponentOperator(first, descriptor("Gateway", "G1"));
        String handle = registered.getAttributeStringValue("handle");
        assertEquals("Gateway::G1", handle);
        assertArrayEquals(new String[] { handle }, admin.getComponentOperatorList());
        // A freshly registered component is not ready until it reports so.
        assertFalse(admin.getComponentOperatorData(handle).isReady());

        admin.notifyComponentOperatorIsReady(handle, null);
        assertTrue(admin.getComponentOperatorData(handle).isReady());
        // Through the handle the admin returns the registered stub, which echoes "status".
        assertEquals("status", admin.getComponentOperator(handle).executeCommand(null, "status"));

        Operator second = new Operator();
        admin.registerComponentOperator(second, descriptor("Gateway", "G1"));
        // The second registration under the same handle keeps a single entry and starts again as
        // not ready.
        assertArrayEquals(new String[] { handle }, admin.getComponentOperatorList());
        assertFalse(admin.getComponentOperatorData(handle).isReady());

        admin.unregisterComponentOperator(handle);
        // An empty array, not null, once the last component has gone.
        assertEquals(0, admin.getComponentOperatorList().length);
    }

    @Test
    public void componentRegistersWhenTheDependencyMapCannotBeRead() throws Exception {
        // The map names a component without a handle.
        AppAdmin admin = new AppAdmin(new AppAdminConfigProvider(XMLData.valueOf("<GlobalSystem><AppAdmin "
                + "componentDependencyMapResource=\"&lt;ComponentDependencyMap&gt;&lt;Component/&gt;&lt;/ComponentDependencyMap&gt;\"/>"
                + "</GlobalSystem>")));
        // The attribute value is escaped XML, so it decodes to a map document whose Component
        // element lacks a handle.
        admin.recover();

        // Registration must still yield a handle even though the map cannot be used.
        String handle = admin.registerComponentOperator(new Operator(), descriptor("Gateway", "G2")).getAttributeStringValue("handle");
        admin.unregisterComponentOperator(handle);
        assertEquals(0, admin.getComponentOperatorList().length);
    }

    @Test(timeout = 30000)
    public void componentOfTheSavedStateIsBackAfterARestart() throws Exception {
        // The saved state goes into a fresh temporary directory, so it does not mix with that of
        // other runs.
        DirectorySystem.initializeDefault(Files.createTempDirectory("appadmin").toString());
        XMLData config = XMLData.valueOf("<GlobalSystem><AppAdmin statePersistenceResource=\"AppAdminState\"/></GlobalSystem>");
        AppAdmin admin = new AppAdmin(new AppAdminConfigProvider(config));
        admin.recover();
        // The stub is wrapped in an inward adapter that is connected, and an outward adapter
        // around that is what gets registered and saved.
        RMIInwardComponentOperatorAdapter worker = new RMIInwardComponentOperatorAdapter(new Operator());
        worker.connect();
        admin.registerComponentOperator(new RMIOutwardComponentOperatorAdapter(worker), descriptor("Worker", "W1"));

        // The new app admin reaches the worker through the saved state before anything calls recover().
        AppAdmin restarted = new AppAdmin(new AppAdminConfigProvider(config));
        // No recover() call precedes this; the 30-second timeout bounds how long the restarted
        // admin may take to reach the worker.
        assertArrayEquals(new String[] { "Worker::W1" }, restarted.getComponentOperatorList());
    }
}
