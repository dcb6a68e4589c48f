package com.zalrizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.eventsrvc.ESDefaultSubscriber;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.esevent.GlobalSystemJMSUtil;
import com.zalrizo.util.esevent.SystemAlertEvent;
import com.zalrizo.util.xml.XMLData;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * GlobalSystem starts from the bootstrap section of its component type and stops in the reverse
 * order of registration.
 */
public class GlobalSystemTest {

    private static XMLData bootstrap() throws Exception {
        InputStream in = GlobalSystemTest.class.getResourceAsStream("bootstrap.xml");
        try {
            return new XMLData(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void initializesFromItsSectionAndUninitializes() throws Exception {
        final List<String> calls = new ArrayList<String>();
        GlobalSystem.registerInitializer(() -> calls.add("initializer"));
        GlobalSystem.registerUninitializer(() -> calls.add("first"));
        GlobalSystem.registerUninitializer(() -> calls.add("second"));

        GlobalSystem.initialize(bootstrap(), "TestProcess", "one");
        try {
            assertTrue(GlobalSystem.isInitialized());
            assertEquals("TestProcess::one", GlobalSystem.getProcessTypeAndName());
            assertEquals("test", GlobalSystem.getGlobalNameSpace());
            assertEquals("d1", GlobalSystem.getDeploymentId());
            assertEquals(Arrays.asList("initializer"), calls);

            StringWriter out = new StringWriter();
            GlobalSystem.getCmdInterpreter().interpretLine(out, "help", true);
            assertTrue(out.toString(), out.toString().contains("getVersion"));
        } finally {
            GlobalSystem.uninitialize();
        }
        assertFalse(GlobalSystem.isInitialized());
        assertEquals(Arrays.asList("initializer", "second", "first"), calls);
    }

    @Test
    public void theEventServiceOfTheBootstrapCarriesAPublishedAlertToASubscriberOfAnotherBroker() throws Exception {
        GlobalSystem.initialize(bootstrap(), "EventServiceProcess");
        try {
            assertTrue(GlobalSystem.isTopicProviderES());
            // Another broker joins the process's broker over its socket connector, as a second
            // process would, and subscribes to the system alerts there.
            ESEventBroker other = new ESEventBroker(XMLData.valueOf("<EventBroker name=\"Other\"/>"));
            other.connectToAdjacentEventBroker(((ESEventBroker) EventService.getEventBroker()).getName());
            ESDefaultSubscriber subscriber = new ESDefaultSubscriber("alerts", other, null);
            subscriber.subscribe(EventService.getTopic(GlobalSystemJMSUtil.getSystemAlertDestination()));

            ESEventBase received = null;
            for (int i = 0; i < 50 && null == received; i++) {
                GlobalSystem.publishSystemAlertEvent(new SystemAlertEvent("disk full"));
                Thread.sleep(100);
                received = subscriber.receiveEvent();
            }
            assertTrue(String.valueOf(received), received instanceof SystemAlertEvent);
            assertEquals("disk full", ((SystemAlertEvent) received).getAlertId());
        } finally {
            GlobalSystem.uninitialize();
        }
    }

    @Test
    public void aMissingSectionIsReported() throws Exception {
        try {
            GlobalSystem.initialize(bootstrap(), "NoSuchProcess");
            fail("initialized without a bootstrap section");
        } catch (BadConfigFileException expected) {
            assertFalse(GlobalSystem.isInitialized());
        }
    }
}
