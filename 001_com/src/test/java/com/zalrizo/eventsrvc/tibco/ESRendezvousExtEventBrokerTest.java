/*
 * Checks that the Rendezvous external broker refuses to publish an event whose type was never
 * registered. The class setup initializes GlobalSystem and the broker manager; the test builds the
 * broker with three null arguments and expects publish to return false.
 */
package com.zalrizo.eventsrvc.tibco;

import static org.junit.Assert.assertFalse;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing events to Rendezvous.
 */
public class ESRendezvousExtEventBrokerTest {

    @BeforeClass
    public static void startEventService() throws Exception {
        // "RendezvousTest" is the process name and also the prefix of the event type published
        // below.
        GlobalSystem.initialize(XMLData.valueOf("<RendezvousTest/>"), "RendezvousTest");
        EventService.initializeEventBrokerManager(XMLData.valueOf("<EventBrokerManager/>"));
    }

    @Test
    public void anEventOfAnUnregisteredTypeIsNotPublished() throws Exception {
        ESRendezvousExtEventBroker broker = new ESRendezvousExtEventBroker(null, null, null);
        assertFalse(broker.publish(new ESEvent("RendezvousTest::Quotes")));
    }
}
