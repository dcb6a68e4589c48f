/*
 * Drives the test console's command handlers against its event broker. It reads the console's
 * private broker field by reflection and subscribes to topic t1 on that broker. It then advertises
 * t1 and publishes "hello" through the handlers, and checks that the subscriber receives the text.
 */
package com.zalrizo.eventsrvc.test;

import static org.junit.Assert.assertEquals;

import com.zalrizo.eventsrvc.ESDefaultSubscriber;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.IESEventBroker;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.StringWriter;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The console's commands on its single in-process event broker.
 */
public class TestEventBrokerTest {

    @Test
    public void publishWithTopicMessageAndBrokerPublishesTheMessage() throws Exception {
        GlobalSystem.initialize(XMLData.valueOf("<T/>"), "T");
        EventService.initializeEventBrokerManager(XMLData.valueOf("<EventBrokerManager/>"));
        TestEventBroker console = new TestEventBroker("T", XMLData.valueOf("<EventBroker name=\"T\"/>"));
        // The console keeps its broker in a private field, so reflection gives the subscriber the
        // same broker the commands publish on.
        Field brokerField = TestEventBroker.class.getDeclaredField("eventBroker");
        brokerField.setAccessible(true);
        ESDefaultSubscriber subscriber = new ESDefaultSubscriber("sub", (IESEventBroker)brokerField.get(console), null);
        subscriber.subscribe(EventService.getTopic("t1"));
        StringWriter out = new StringWriter();
        // Topic t1 is advertised with the "a" command before anything is published on it.
        console.getAdvertiseCmdHandler().commandEntered(out, "a", new String[] { "t1" });

        // The arguments are topic, message text and broker name; "T" matches the name given to the
        // console above.
        console.getPublishCmdHandler().commandEntered(out, "p", new String[] { "t1", "hello", "T" });

        // The published text is expected in the event's "msg" property.
        assertEquals("hello", subscriber.receiveEvent().getStringProperty("msg"));
    }
}
