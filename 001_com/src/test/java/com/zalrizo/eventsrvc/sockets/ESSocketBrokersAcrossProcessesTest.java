package com.zalrizo.eventsrvc.sockets;

import static org.junit.Assert.assertNotNull;

import com.zalrizo.eventsrvc.ESEventBrokerManager;
import com.zalrizo.eventsrvc.test.TestEventBrokerManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The event service across processes on 127.0.0.1: ESEventBrokerManager runs the manager and the
 * broker Hub; a publisher's and a subscriber's process get their brokers from the manager over RMI
 * and join Hub through the socket connectors and proxies. A message published on the JMS topic in
 * one process reaches the subscriber in the other; so do the messages of a topic that a wildcard
 * subscription matches, and the messages sent on a queue of a JMS queue connection.
 */
public class ESSocketBrokersAcrossProcessesTest {

    private File folder;
    private ChildJvm manager;
    private ChildJvm subscriber;
    private ChildJvm publisher;

    @Before
    public void setUp() throws Exception {
        // A fresh folder per test. The child JVMs run in it, so the relative name bootstrap.xml
        // resolves there.
        folder = Files.createTempDirectory("es-sockets").toFile();
        for (String name : new String[] { "bootstrap.xml", "es-manager.xml" }) {
            // Both configuration files are resources next to this class.
            try (InputStream in = getClass().getResourceAsStream(name)) {
                Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // Stops the children in reverse order of start. A child is null when the test ended before
        // starting it.
        for (ChildJvm child : new ChildJvm[] { publisher, subscriber, manager })
            if (child != null)
                child.stop();
    }

    private void startManager() throws Exception {
        manager = new ChildJvm(folder, ESEventBrokerManager.class.getName(), "-bootstrapDataFile", "bootstrap.xml");
        // Clients start only after the manager has logged that it is initialized.
        assertNotNull("manager up", manager.await("EventBrokerManagerComponent::esm initialized", 30000));
    }

    @Test(timeout = 90000)
    public void publishedMessageReachesTheSubscriberInAnotherProcess() throws Exception {
        startManager();
        subscriber = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Sub", "bootstrap.xml", "Test::News");
        assertNotNull("subscriber up", subscriber.await("SUBSCRIBED", 30000));

        publisher = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Pub", "bootstrap.xml", "Test::News", "10");
        // Ten messages are numbered 0 to 9, so news 9 is the last.
        assertNotNull("last message received", subscriber.await("RECEIVED news 9", 30000));
    }

    /** With soTimeout set, Hub's connector goes on accepting after a wait for a connection has timed out. */
    @Test(timeout = 90000)
    public void brokerJoinsAfterTheConnectorsAcceptTimedOut() throws Exception {
        File config = new File(folder, "es-manager.xml");
        // The replace depends on the exact text serverPort="0" in es-manager.xml. Without it the
        // file stays unchanged and no soTimeout is set.
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
            .replace("serverPort=\"0\"", "serverPort=\"0\" soTimeout=\"100\"").getBytes(StandardCharsets.UTF_8));
        startManager();
        // Gives the connector time for several 100 ms accept timeouts to pass before the first
        // broker connects.
        Thread.sleep(500);
        subscriber = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Sub", "bootstrap.xml", "Test::News");
        assertNotNull("subscriber up", subscriber.await("SUBSCRIBED", 30000));

        publisher = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Pub", "bootstrap.xml", "Test::News", "10");
        assertNotNull("last message received", subscriber.await("RECEIVED news 9", 30000));
    }

    /** A wildcard subscription takes the topics its broker knows of: the publisher comes first. */
    @Test(timeout = 90000)
    public void wildcardSubscriberGetsTheMessagesOfAMatchingTopic() throws Exception {
        startManager();
        // 150 messages at 200 ms is about 30 seconds of publishing, so messages are still being
        // sent after the subscriber has joined.
        publisher = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Pub", "bootstrap.xml", "Test::Orders", "150");
        assertNotNull("publisher up", publisher.await("PUBLISHING", 30000));

        subscriber = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Sub", "bootstrap.xml", "Test::*");
        // Any message counts; matching on the prefix alone ignores which message number arrives
        // first.
        assertNotNull("message received", subscriber.await("RECEIVED news", 30000));
    }

    @Test(timeout = 90000)
    public void messagesSentOnAQueueReachTheReceiverInAnotherProcess() throws Exception {
        startManager();
        subscriber = new ChildJvm(folder, ESQueueClientMain.class.getName(), "Receiver", "bootstrap.xml", "Work.Q");
        assertNotNull("receiver up", subscriber.await("RECEIVING", 30000));

        publisher = new ChildJvm(folder, ESQueueClientMain.class.getName(), "Sender", "bootstrap.xml", "Work.Q", "4");
        // await drops the lines that don't match, so this passes only when the messages arrive in
        // order, work 0 to work 3.
        for (int i = 0; i < 4; i++)
            assertNotNull("message " + i + " received", subscriber.await("RECEIVED work " + i, 30000));
    }

    /** TestEventBrokerManager's console stays up and hands a broker its configuration and topics, so it starts. */
    @Test(timeout = 90000)
    public void testEventBrokerManagerServesABrokersConfiguration() throws Exception {
        // The manager's bootstrap points at the same es-manager.xml that the manager in the other
        // tests uses.
        Files.write(new File(folder, "manager.xml").toPath(),
            "<EventBrokerManager configDataResource=\"es-manager.xml\"/>".getBytes(StandardCharsets.UTF_8));
        manager = new ChildJvm(folder, TestEventBrokerManager.class.getName(), "-bootstrapDataFile", "manager.xml");
        assertNotNull("console up", manager.await("Type a command", 30000));

        publisher = new ChildJvm(folder, ESTopicClientMain.class.getName(), "Pub", "bootstrap.xml", "Test::News", "1");
        // Logged by the manager when the publisher's broker fetches its configuration.
        assertNotNull("configuration obtained", manager.await("has obtained config", 30000));
        assertNotNull("publisher started", publisher.await("PUBLISHED", 30000));
    }
}
