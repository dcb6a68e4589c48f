/*
 * Exercises the project's JMS topic provider end to end over the event service. One connection,
 * built from a named connection config and started once for the whole class, serves every test.
 * Each messaging test makes its own session and initializes it. It then subscribes with a
 * queue-backed listener before publishing and waits on the queue with timeouts, so lost messages
 * show up as null. The last two tests route remote method calls over the same connection.
 */
package com.zalrizo.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.jms.eventsrvc.ESConnectionConfig;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.jms.eventsrvc.topic.ESTopicConnectionFactory;
import com.zalrizo.jms.methodinvoke.JMSMethodInvocationSender;
import com.zalrizo.jms.methodinvoke.JMSObjectReference;
import com.zalrizo.jms.methodinvoke.topic.JMSTopicMethodInvocationRouter;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.StreamMessage;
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
 * Publish and subscribe through the JMS topic API of the project's provider over the event service,
 * and remote method invocation over it.
 */
public class ESTopicPublishSubscribeTest {

    /**
     * Shared by every test: opened and started in connect, closed once in close.
     */
    private static TopicConnection connection;

    @BeforeClass
    public static void connect() throws Exception {
        GlobalSystem.initialize(XMLData.valueOf("<JMSTest/>"), "JMSTest");
        EventService.initializeEventBrokerManager(XMLData.valueOf("<EventBrokerManager/>"));
        ESConnectionConfig config = new ESConnectionConfig();
        config.initialize(XMLData.valueOf("<Connection name=\"JMSTest\"/>"));
        connection = new ESTopicConnectionFactory(config).createTopicConnection();
        // Under JMS rules a connection delivers no messages to listeners until it is started.
        connection.start();
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
    }

    /**
     * Queues each delivered message so the test thread can wait for it with a timeout; the
     * blocking queue lets the delivering thread and the test thread share it.
     */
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
        // A second topic with its own subscriber shows that messages are not delivered across
        // topics.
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

        // poll returns null after 5 seconds, so a missing message fails the instanceof check
        // instead of hanging; messages are expected in publish order, text first and then the map.
        Message first = collector.messages.poll(5, TimeUnit.SECONDS);
        assertTrue(first instanceof TextMessage);
        assertEquals("hello", ((TextMessage) first).getText());
        Message second = collector.messages.poll(5, TimeUnit.SECONDS);
        assertTrue(second instanceof MapMessage);
        assertEquals(7, ((MapMessage) second).getInt("qty"));
        assertEquals("BUY", ((MapMessage) second).getString("side"));
        // A short wait is enough here: nothing is expected, and any delivery to the other topic
        // would be non-null.
        assertNull(otherCollector.messages.poll(200, TimeUnit.MILLISECONDS));

        // A closed subscriber gets nothing more.
        subscriber.close();
        publisher.publish(session.createTextMessage("late"));
        // The "late" message was published after close, so the queue must stay empty.
        assertNull(collector.messages.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Subscribes before publishing so the message cannot be missed, and returns the first delivery
     * or null after 5 seconds. The caller must pass an initialized session.
     */
    private Message publishAndReceive(TopicSession session, String topicName, Message message) throws Exception {
        Topic topic = session.createTopic(topicName);
        Collector collector = new Collector();
        session.createSubscriber(topic).setMessageListener(collector);
        session.createPublisher(topic).publish(message);
        return collector.messages.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void bytesMessageReadsBackWhatWasWrittenAlsoAfterASecondReset() throws Exception {
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        ((ESSession) session).initialize("JMSTest bytes");
        BytesMessage message = session.createBytesMessage();
        // An Integer written with writeObject is stored as an int, so it is read back with
        // readInt.
        message.writeObject(Integer.valueOf(7));

        BytesMessage received = (BytesMessage) publishAndReceive(session, "JMSTest::Bytes", message);
        // reset puts the received body in read mode at its start; the second reset checks that the
        // same value can be read again.
        received.reset();
        assertEquals(7, received.readInt());
        received.reset();
        assertEquals(7, received.readInt());
    }

    @Test
    public void streamMessageKeepsEachWriteOfAReusedBufferAlsoAfterASecondReset() throws Exception {
        TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        ((ESSession) session).initialize("JMSTest stream");
        StreamMessage message = session.createStreamMessage();
        byte[] buffer = { 1 };
        message.writeBytes(buffer);
        // Changing the buffer after the first write checks that the message kept a copy of each
        // write, so it reads back 1 and then 2.
        buffer[0] = 2;
        message.writeBytes(buffer);

        StreamMessage received = (StreamMessage) publishAndReceive(session, "JMSTest::Stream", message);
        received.reset();
        assertArrayEquals(new byte[] { 1 }, (byte[]) received.readObject());
        assertArrayEquals(new byte[] { 2 }, (byte[]) received.readObject());
        // After a second reset reading restarts at the first element, which is still 1.
        received.reset();
        assertArrayEquals(new byte[] { 1 }, (byte[]) received.readObject());
    }

    /**
     * The timeout fails the test if the synchronous reply never arrives, instead of blocking
     * forever.
     */
    @Test(timeout = 30000)
    public void remoteInvocationRunsAMethodThatTheTargetInherits() throws Throwable {
        JMSTopicMethodInvocationRouter router = new JMSTopicMethodInvocationRouter(connection);
        // An anonymous subclass has no add method of its own, so the call must reach the one
        // inherited from ArrayList.
        JMSObjectReference reference = router.register(new ArrayList<String>() {});
        JMSMethodInvocationSender sender = router.createMethodInvocationSender();
        // add(E) erases to add(Object), hence Object.class as the parameter type; ArrayList.add
        // returns true, boxed as Boolean.TRUE.
        assertEquals(Boolean.TRUE, sender.invokeSynchronousMethod(reference, "add", new Class[] { Object.class }, new Serializable[] { "a" }));
        sender.close();
        router.close();
    }

    @Test(expected = JMSException.class)
    public void closingARouterBuiltFromAConnectionClosesTheSessionsItMade() throws Exception {
        JMSTopicMethodInvocationRouter router = new JMSTopicMethodInvocationRouter(connection);
        router.close();
        // The router was closed first, so creating a sender is expected to throw JMSException.
        router.createMethodInvocationSender();
    }
}
