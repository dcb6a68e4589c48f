package com.zalrizo.recorddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.xml.XMLData;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A record facility with the simulator provider, reached through the proxy that
 * RDUtilityFunctions builds from the facility's configuration.
 */
public class RDRecordFacilityTest
{
    /**
     * Shared by the first two tests; built once in the class setup.
     */
    private static IRDRecordFacilityProxy proxy;

    @BeforeClass
    public static void startFacility() throws Exception
    {
        ResourceLoader.FromCodeLoader loader = new ResourceLoader.FromCodeLoader();
        // maxNameCount="2" is the limit the filtering test relies on; propertiesResource points at
        // the properties set just below.
        loader.setResource("rdftest-providers.xml", ("<?xml version=\"1.0\"?><RecordFacilityProviderList maxNameCount=\"2\">"
            + "<RecordFacilityProvider name=\"Sim\" implementationClass=\"" + SimulatorProvider.class.getName()
            + "\" propertiesResource=\"fromcode://rdftest-sim.cfg\"/></RecordFacilityProviderList>").getBytes());
        // initialPricesResource points at the price list registered next.
        loader.setResource("rdftest-sim.cfg", ("heartbeat=50\nrandomDelay=10\nlastPxTickProbability=100\n"
            + "maxSources=1\ninitialPricesResource=fromcode://rdftest-prices.txt\n").getBytes());
        // IBM starts at 100.00, the value the first test's price check is centred on.
        loader.setResource("rdftest-prices.txt", "IBM 100.00\nMSFT 50.00\nORCL 20.00\n".getBytes());
        // A second provider list with no propertiesResource, used by the test of simulator
        // defaults.
        loader.setResource("rdftest-plain-providers.xml", ("<?xml version=\"1.0\"?><RecordFacilityProviderList>"
            + "<RecordFacilityProvider name=\"Plain\" implementationClass=\"" + SimulatorProvider.class.getName()
            + "\"/></RecordFacilityProviderList>").getBytes());
        ResourceLoader.getInstance().addLoader(loader);

        // The second argument names the TestProcess element of the bootstrap document.
        GlobalSystem.initialize(XMLData.valueOf("<?xml version=\"1.0\"?><Bootstrap><TestProcess>"
            + "<GlobalSystem><DiagnosticsCenter/></GlobalSystem></TestProcess></Bootstrap>"), "TestProcess");
        // The field list defines LAST as 1009 (double) and DESCRIPTION as 1024 (String), the two
        // identifiers the listener reads.
        proxy = RDUtilityFunctions.getRDRecordFacilityProxy(XMLData.valueOf(
            "<?xml version=\"1.0\"?><RecordFacility name=\"TestRDF\" implementationClass=\""
            + RDRecordFacility.class.getName() + "\" providersResource=\"fromcode://rdftest-providers.xml\">"
            + "<FieldsMetadata><FieldList name=\"MD\" defaultMetaDataClass=\"" + RDFieldMetaData.class.getName() + "\">"
            + "<Field identifier=\"1009\" name=\"LAST\" type=\"double\"/>"
            + "<Field identifier=\"1024\" name=\"DESCRIPTION\" type=\"String\"/>"
            + "</FieldList></FieldsMetadata></RecordFacility>"));
    }

    @AfterClass
    public static void stop()
    {
        GlobalSystem.uninitialize();
    }

    /**
     * Each update becomes "name last description", so tests split it on spaces.
     */
    private static BlockingQueue<String> subscribe(String... names)
    {
        final BlockingQueue<String> updates = new LinkedBlockingQueue<String>();
        proxy.subscribe(new IRDRecordFacilityListener()
        {
            public void onUpdate(IRDRecord record)
            {
                updates.add(record.getName() + " " + record.getDoubleFieldValue(1009) + " "
                    + record.getStringFieldValue(1024));
            }
        }, names);
        return updates;
    }

    @Test
    public void providerUpdatesReachTheSubscriber() throws Exception
    {
        BlockingQueue<String> updates = subscribe("IBM");
        // One 10-second deadline spans all polls; once it has passed, the remaining time is zero
        // or negative and poll returns null at once if the queue is empty.
        long deadline = System.currentTimeMillis() + 10000;
        String update;
        do
        {
            update = updates.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
        while (update != null && !update.endsWith(" IBM.SIM"));
        assertTrue(update, update != null && update.startsWith("IBM "));
        // the simulator starts from the initial price and moves it by a few percent at most
        assertEquals(100.0, Double.parseDouble(update.split(" ")[1]), 5.0);
    }

    /**
     * A name with a symbol the event service forbids is refused by the proxy, and the facility
     * subscribes no more names than its providers list allows (maxNameCount).
     */
    @Test
    public void subscriptionsAreFilteredByNameAndByTheFacilityLimit() throws Exception
    {
        // "A?B" is refused, which leaves three names for a limit of two; only IBM and MSFT, the
        // first two in order, are expected to update.
        BlockingQueue<String> updates = subscribe("A?B", "IBM", "MSFT", "ORCL");
        Set<String> updated = new TreeSet<String>();
        // Collects for 2 seconds; the TreeSet drops repeats and sorts, so its text can be compared
        // as a fixed string.
        long deadline = System.currentTimeMillis() + 2000;
        for (String update; (update = updates.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
        {
            // The record name is the text before the first space.
            updated.add(update.substring(0, update.indexOf(' ')));
        }
        assertEquals("[IBM, MSFT]", updated.toString());
    }

    /**
     * A simulator provider configured without a properties resource runs on its defaults.
     */
    @Test
    public void simulatorWithoutPropertiesResourceProvidesRecords() throws Exception
    {
        IRDRecordFacilityProxy plainProxy = RDUtilityFunctions.getRDRecordFacilityProxy(XMLData.valueOf(
            "<?xml version=\"1.0\"?><RecordFacility name=\"PlainRDF\" implementationClass=\""
            + RDRecordFacility.class.getName() + "\" providersResource=\"fromcode://rdftest-plain-providers.xml\">"
            + "<FieldsMetadata><FieldList name=\"MD\" defaultMetaDataClass=\"" + RDFieldMetaData.class.getName() + "\">"
            + "<Field identifier=\"1009\" name=\"LAST\" type=\"double\"/>"
            + "</FieldList></FieldsMetadata></RecordFacility>"));
        final BlockingQueue<Double> updates = new LinkedBlockingQueue<Double>();
        plainProxy.subscribe(new IRDRecordFacilityListener()
        {
            public void onUpdate(IRDRecord record)
            {
                updates.add(record.getDoubleFieldValue(1009));
            }
        }, "IBM");
        Double last;
        do
        {
            // Each poll waits up to 10 seconds. The loop ends on the first positive LAST or after
            // a 10-second gap. !(last > 0) also skips NaN.
            last = updates.poll(10, TimeUnit.SECONDS);
        }
        while (last != null && !(last > 0));
        // A null here means a poll timed out before any positive price arrived.
        assertTrue("no update with a LAST price", last != null);
    }

    /**
     * An adjacent facility without a server name takes the rest of its name after the facility's.
     */
    @Test
    public void adjacentFacilityServerNameDefaultsToTheNameSuffix() throws Exception
    {
        // Parses the configuration only; no facility or provider is started.
        RDAdjacentRecordFacilityConfigProvider[] adjacent = new RDConfigProvider(XMLData.valueOf(
            "<?xml version=\"1.0\"?><RecordFacility name=\"Quotes\">"
            + "<AdjacentRecordFacility name=\"Quotes\"><OutwardAdapter/></AdjacentRecordFacility>"
            + "<AdjacentRecordFacility name=\"QuotesBackup\"><OutwardAdapter/></AdjacentRecordFacility>"
            + "<FieldsMetadata><FieldList name=\"MD\" defaultMetaDataClass=\"" + RDFieldMetaData.class.getName() + "\">"
            + "<Field identifier=\"1009\" name=\"LAST\" type=\"double\"/></FieldList></FieldsMetadata>"
            + "</RecordFacility>")).getAdjacentRecordFacilityConfigProviders();
        // For "Quotes", nothing follows the facility's name and Primary is expected;
        // "QuotesBackup" leaves Backup.
        assertEquals("Primary", adjacent[0].getServerName());
        assertEquals("Backup", adjacent[1].getServerName());
    }
}
