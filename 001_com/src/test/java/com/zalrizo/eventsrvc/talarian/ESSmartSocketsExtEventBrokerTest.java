/*
 * Checks that the SmartSockets external broker refuses to publish an event whose type was never
 * registered. The class setup starts GlobalSystem and then the event broker manager once; the test
 * builds a broker with a null argument and expects publish to return false.
 */
package com.zalrizo.eventsrvc.talarian;

import static org.junit.Assert.assertFalse;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing events to SmartSockets.
 */
public class ESSmartSocketsExtEventBrokerTest {

    @BeforeClass
    public static void startEventService() throws Exception {
        // The process name given here, "SmartSocketsTest", is the same prefix the test's event
        // type uses.
        GlobalSystem.initialize(XMLData.valueOf("<SmartSocketsTest/>"), "SmartSocketsTest");
        EventService.initializeEventBrokerManager(XMLData.valueOf("<EventBrokerManager/>"));
    }

    @Test
    public void anEventOfAnUnregisteredTypeIsNotPublished() throws Exception {
        ESSmartSocketsExtEventBroker broker = new ESSmartSocketsExtEventBroker((String) null);
        assertFalse(broker.publish(new ESEvent("SmartSocketsTest::Quotes")));
    }
}
