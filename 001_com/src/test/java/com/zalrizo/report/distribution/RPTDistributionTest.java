/*
 * Boots the global system with a file directory in a temporary folder, an event broker manager and
 * a JMS topic connection, then starts the report system from the distribution manager
 * configuration. One test creates a report in the domain manager and reaches it through a report
 * manager proxy that finds the domain manager by adapter name and takes events from the event
 * service. It checks the report's state and a later insert. The other test checks that a
 * distributed report will not connect to itself.
 */
package com.zalrizo.report.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTTableReportTest;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.distribution.config.RPTDefaultReportManagerProxyConfigProvider;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.report.system.RPTSystemDefaultInitializer;
import com.zalrizo.report.system.xml.RPTXmlSystemDefaultInitializerConfigProvider;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.RPTTableEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.configprovider.InwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.metadata.MetaDataLoaderRegistry;
import com.zalrizo.util.metadata.MetaDataRegistry;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A domain report manager and its assistant, reached over RMI on loopback (references kept in the
 * file directory); a client's report manager proxy gets the report the assistant holds, asks its
 * state and receives its events over the event service.
 */
public class RPTDistributionTest {

    /**
     * Created before the class setup runs and deleted after teardown, so the file directory's
     * entries exist only for this class.
     */
    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // Makes RMI references exported here carry the loopback address, so clients reach them on
        // 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // The GlobalSystem section sits under an element with the same name as the second
        // argument. METADATA_ATTRIBUTES makes the global system load the report metadata, which is
        // why no registry is initialized here but both are uninitialized in stop.
        GlobalSystem.initialize(XMLData.valueOf("<?xml version=\"1.0\"?><Bootstrap><RPTDistributionTest><GlobalSystem" + RPTTableReportTest.METADATA_ATTRIBUTES + ">"
            + "<Directory kind=\"FILE\" rootFolder=\"" + root.getRoot().getAbsolutePath() + "\"/><EventBrokerManager/>"
            + "<JMSSystem><TopicConnection name=\"RPTDistributionTest\"/></JMSSystem>"
            + "</GlobalSystem></RPTDistributionTest></Bootstrap>"), "RPTDistributionTest");
        if (!ResourceLoader.isInitialized()) {
            ResourceLoader.initialize();
        }
        // Same report system configuration as the local tests, but the managers, including domain,
        // come from distribution-managers.xml.
        RPTSystemDefaultInitializer.initialize(new RPTXmlSystemDefaultInitializerConfigProvider(
            RPTTableReportTest.xml("report-system.xml"), RPTTableReportTest.xml("distribution-managers.xml")));
    }

    /**
     * Tears down in reverse: the report system, the metadata, the RMI adapters and the global
     * system, then sets the directory back to null so no later test sees this folder.
     */
    @AfterClass
    public static void stop() {
        RPTSystemDefaultInitializer.uninitialize();
        MetaDataRegistry.uninitialize();
        MetaDataLoaderRegistry.uninitialize();
        RMIInwardAdapterBase.disconnectAll();
        GlobalSystem.uninitialize();
        DirectorySystem.setDirectory(null);
    }

    @Test
    public void clientGetsTheStateAndEventsOfAReportOfTheDomain() throws Exception {
        // The report lives in the domain manager; the client below reaches it only through the
        // proxy.
        IRPTReport report = RPTSystem.getReportManager("domain").createReport(new RPTChainReportSpec("orders",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty" }, "Orders", null) }));
        IRPTRecordContext context = RPTTableReportTest.ordersContext();
        RPTRecordEventContext eventContext = new RPTRecordEventContext(context);
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "1", "IBM", 100, 10.5), false));

        // The outward adapter names the domain manager the proxy talks to, and the inward adapter
        // of kind EVENTSERVICE is how report events come back to the client.
        OutwardAdapterConfigProvider domainManager = new OutwardAdapterConfigProvider();
        domainManager.setAdapterName("domain");
        InwardAdapterConfigProvider events = new InwardAdapterConfigProvider();
        events.setAdapterKind("EVENTSERVICE");
        IRPTReportManager client = new RPTReportManagerProxy(new RPTDefaultReportManagerProxyConfigProvider(events, domainManager));
        assertTrue(Arrays.asList(client.getRegisteredReportNames()).contains("orders"));

        IRPTReport remote = client.getReport("orders");
        // getReport returns a proxy rather than the report itself, so the state query below goes
        // through the proxy.
        assertTrue(remote instanceof RPTReportProxy);
        IRPTRecord[] state = RPTUtilityFunctions.requestStateSync(remote, RPTCompleteStateQuery.getDefaultInstance());
        assertEquals(1, state.length);
        assertEquals("IBM", RPTUtilityFunctions.getStringFieldValueFromRecord(state[0], "Symbol"));

        // Events arrive asynchronously over the event service, so the test waits on a latch for
        // the insert of record 2, for at most five seconds.
        final CountDownLatch inserted = new CountDownLatch(1);
        remote.addListener(new IRPTEventListener() {
            public void processEvent(RPTEvent event) {
                // Only a table event whose new record is 2 counts, so no event about record 1 can
                // release the latch.
                if (event instanceof RPTTableEvent && "2".equals(((RPTTableEvent) event).getNewRecord().getIdentifier()))
                    inserted.countDown();
            }
        }, RPTCompleteStateQuery.getDefaultInstance());
        report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED,
            RPTTableReportTest.order(context, "2", "MSFT", 5, 300), false));
        assertTrue(inserted.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void connectingAReportToItselfIsRefused() throws Exception {
        IRPTReport report = RPTSystem.getReportManager("domain").createReport(new RPTChainReportSpec("self",
            new IRPTElementSpec[] { new RPTTableElementSpec(new Object[] { "Symbol", "Qty" }, "Orders", null) }));
        InwardAdapterConfigProvider rmi = new InwardAdapterConfigProvider();
        rmi.setAdapterKind("RMI");
        // Wraps the domain report for RMI distribution under the domain manager's name, so
        // connecting it to domain/self would make it its own listener.
        RPTDistributedReport distributed = new RPTDistributedReport(rmi, null, report, "domain", null);
        try {
            // Must throw RPTIllegalListenerException; getting past this call fails the test.
            distributed.connectToReport("domain", "self", RPTCompleteStateQuery.getDefaultInstance(), null);
            fail("a report listening to itself was taken as connected");
        } catch (RPTIllegalListenerException expected) {
        } finally {
            // Disconnected in finally whether or not the connect was refused.
            distributed.disconnect();
        }
    }
}
