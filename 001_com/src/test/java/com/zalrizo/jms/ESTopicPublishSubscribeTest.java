package com.zalrizo.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.eventsrvc.ESConnectionConfig;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.topic.ESTopicConnectionFactory;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publish and subscribe through the JMS topic API of the project's provider over the event service.
 */
public class ESTopicPublishSubscribeTest {

    private static TopicConnection connection;

    @BeforeClass
    public static void connect() throws Exception {
        GlobalSystem.initialize(XMLData.valueOf("<JMSTest/>"), "JMSTest");
        EventService.initializeEventBrokerManager(XMLData.valueOf("<EventBrokerManager/>"));
        ESConnectionConfig config = new ESConnectionConfig();
        config.initialize(XMLData.valueOf("<Connection name=\"JMSTest\"/>"));
        connection = new ESTopicConnectionFactory(config).createTopicConnection();
        connection.start();
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
    }

    static class Collector implements MessageListener {
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

        public void onMessage(Message message) {
            messages.add(message);
        }
    }

    @Test
    public void publishedMessagesReachTheSubscribersOfTheTopic() throws Exception {
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // As the provider's users do: the session's dispatcher thread starts here.
        ((ESSession) session).initialize("JMSTest session");
        Topic topic = session.createTopic("JMSTest::News");
        Topic otherTopic = session.createTopic("JMSTest::Other");

        Collector collector = new Collector();
        TopicSubscriber subscriber = session.createSubscriber(topic);
        subscriber.setMessageListener(collector);
        Collector otherCollector = new Collector();
        session.createSubscriber(otherTopic).setMessageListener(otherCollector);

        TopicPublisher publisher = session.createPublisher(topic);
        publisher.publish(session.createTextMessage("hello"));
        MapMessage map = session.createMapMessage();
        map.setInt("qty", 7);
        map.setString("side", "BUY");
        publisher.publish(map);

        Message first = collector.messages.poll(5, TimeUnit.SECONDS);
        assertTrue(first instanceof TextMessage);
        assertEquals("hello", ((TextMessage) first).getText());
        Message second = collector.messages.poll(5, TimeUnit.SECONDS);
        assertTrue(second instanceof MapMessage);
        assertEquals(7, ((MapMessage) second).getInt("qty"));
        assertEquals("BUY", ((MapMessage) second).getString("side"));
        assertNull(otherCollector.messages.poll(200, TimeUnit.MILLISECONDS));

        // A closed subscriber gets nothing more.
        subscriber.close();
        publisher.publish(session.createTextMessage("late"));
        assertNull(collector.messages.poll(200, TimeUnit.MILLISECONDS));
    }
}
