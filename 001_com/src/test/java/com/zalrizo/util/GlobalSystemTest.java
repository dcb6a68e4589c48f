/*
 * Exercises GlobalSystem's static lifecycle. initialize reads a bootstrap XMLData, picks the
 * section named by the process argument and starts the services configured under its GlobalSystem
 * element, and uninitialize stops them. Tests read the section from a bootstrap.xml resource or
 * from inline XML, and each test that initializes successfully calls uninitialize in a finally
 * block, since the state is static and shared by all tests. Registered initializers and
 * uninitializers record their calls in a list to check their order. The event broker, mail and JMX
 * tests use real sockets, and the event and JMX tests poll because delivery is asynchronous.
 */
package com.zalrizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrizo.eventsrvc.ESDefaultPublisher;
import com.zalrizo.eventsrvc.ESDefaultSubscriber;
import com.zalrizo.eventsrvc.ESEventBroker;
import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.eventsrvc.event.ESEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.junit.Test;

/**
 * GlobalSystem starts from the bootstrap section of its component type and stops in the reverse
 * order of registration.
 */
public class GlobalSystemTest {

    /**
     * Loads bootstrap.xml from the classpath beside this class, and closes the stream in finally
     * whether or not parsing succeeds.
     */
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
        // These are registered before initialize: the initializer runs during initialize, and
        // uninitializers run in reverse order of registration.
        GlobalSystem.registerInitializer(() -> calls.add("initializer"));
        GlobalSystem.registerUninitializer(() -> calls.add("first"));
        GlobalSystem.registerUninitializer(() -> calls.add("second"));

        GlobalSystem.initialize(bootstrap(), "TestProcess", "one");
        try {
            // TestProcess's section, not OtherProcess's.
            assertEquals("test", GlobalSystem.getGlobalNameSpace());
            // Only the initializer has run so far; the uninitializers wait for uninitialize.
            assertEquals(Arrays.asList("initializer"), calls);
        } finally {
            GlobalSystem.uninitialize();
        }
        // second was registered after first, so it was called before it.
        assertEquals(Arrays.asList("initializer", "second", "first"), calls);
    }

    /**
     * The inline bootstrap names this class in its InitializerList, so GlobalSystem creates it.
     * The constructor stores the object in instance and also registers it, so the test can check
     * that the object runs once rather than once per registration.
     */
    public static class SelfRegisteringInitializer implements IInitializer {
        static SelfRegisteringInitializer instance;
        int runs;

        public SelfRegisteringInitializer() {
            instance = this;
            GlobalSystem.registerInitializer(this);
        }

        public void initialize() {
            runs++;
        }
    }

    @Test
    public void aConfiguredInitializerThatRegistersItselfRunsOnce() throws Exception {
        GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><InitProcess><GlobalSystem><InitializerList><Initializer implementationClass=\""
                + SelfRegisteringInitializer.class.getName() + "\"/></InitializerList></GlobalSystem></InitProcess></Bootstrap>"), "InitProcess");
        try {
            assertEquals(1, SelfRegisteringInitializer.instance.runs);
        } finally {
            // The constructor's registration is undone before uninitialize, so this object is not
            // left registered with GlobalSystem.
            GlobalSystem.unregisterInitializer(SelfRegisteringInitializer.instance);
            GlobalSystem.uninitialize();
        }
    }

    @Test
    public void theEventBrokerOfTheBootstrapCarriesAnEventToASubscriberOfAnotherBroker() throws Exception {
        // EventServiceProcess's section configures the process's event broker, which EventService
        // then returns.
        GlobalSystem.initialize(bootstrap(), "EventServiceProcess");
        try {
            ESEventBroker broker = (ESEventBroker) EventService.getEventBroker();
            // Another broker joins the process's broker over its socket connector, as a second
            // process would, and subscribes there.
            ESEventBroker other = new ESEventBroker(XMLData.valueOf("<EventBroker name=\"Other\"/>"));
            other.connectToAdjacentEventBroker(broker.getName());
            // The subscriber is attached to the other broker and the publisher to the process's
            // broker, so an event must cross the connection.
            ESTopic alerts = EventService.getTopic("GlobalSystemTest::Alerts");
            ESDefaultSubscriber subscriber = new ESDefaultSubscriber("alerts", other, null);
            subscriber.subscribe(alerts);
            ESDefaultPublisher publisher = new ESDefaultPublisher(new ESTopic[] { alerts }, broker);

            ESEventBase received = null;
            // The test publishes again on each pass because the connection and subscription may
            // not be in effect yet, trying up to 50 times with 100 ms pauses, about five seconds.
            for (int i = 0; i < 50 && null == received; i++) {
                publisher.publish(new ESEvent(alerts));
                Thread.sleep(100);
                received = subscriber.receiveEvent();
            }
            assertTrue(null != received);
            // The event received through the other broker must name the process's broker as its
            // origin.
            assertEquals(broker.getId(), received.getOriginatingEventBrokerId());
        } finally {
            GlobalSystem.uninitialize();
        }
    }

    @Test
    public void theMailClientOfTheBootstrapSendsThroughItsSmtpServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the 10 s accept timeout keeps the
        // thread from hanging if the client never connects.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        final List<String> lines = new ArrayList<String>();
        // A minimal SMTP server for one connection that records every line it reads. It greets
        // with 220, answers DATA with 354, ends message data at a single-dot line with 250,
        // answers QUIT with 221 and any other command with 250.
        Thread smtp = new Thread("SMTP") {
            public void run() {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    Writer out = new OutputStreamWriter(socket.getOutputStream(), "US-ASCII");
                    out.write("220 test\r\n");
                    out.flush();
                    boolean data = false;
                    for (String line; null != (line = in.readLine());) {
                        lines.add(line);
                        // Within DATA, content lines get no reply; only the terminating dot is
                        // answered.
                        String reply = data ? (".".equals(line) ? "250 ok" : null)
                                : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                        // data becomes true after a DATA command and false again after the dot
                        // line.
                        data = data ? !".".equals(line) : line.startsWith("DATA");
                        if (null != reply) {
                            out.write(reply + "\r\n");
                            out.flush();
                        }
                        if (line.startsWith("QUIT"))
                            break;
                    }
                } catch (IOException e) {
                    // An I/O failure, a timeout included, is recorded as a line so that the
                    // assertions below show it in their message.
                    lines.add(e.toString());
                }
            }
        };
        smtp.start();
        // The MailClient element points the client at the local server's port.
        GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><MailProcess><GlobalSystem><MailClient smtpHost=\"127.0.0.1\" smtpPort=\""
                + server.getLocalPort() + "\"/></GlobalSystem></MailProcess></Bootstrap>"), "MailProcess");
        try {
            GlobalSystem.getMailClient().send(new InternetAddress("app@localhost"), "disk full", "/data is full",
                    new InternetAddress[] { new InternetAddress("ops@localhost") }, true);
        } finally {
            GlobalSystem.uninitialize();
            // join waits at most 10 s for the server thread to finish before the recorded lines
            // are checked.
            smtp.join(10000);
            server.close();
        }
        // The recipient, Subject header and body line must all have reached the server; each
        // assertion message lists every line read.
        assertTrue(lines.toString(), lines.contains("RCPT TO:<ops@localhost>"));
        assertTrue(lines.toString(), lines.contains("Subject: disk full"));
        assertTrue(lines.toString(), lines.contains("/data is full"));
    }

    @Test
    public void theJMXSystemOfTheBootstrapServesItsHtmlAdaptor() throws Exception {
        int port;
        // Opens and closes a server socket to find a free port, then hands that port to the HTML
        // adapter configuration.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File config = File.createTempFile("jmx", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), ("<JMXSystem><LocalMBeanServer defaultDomain=\"GlobalSystemTest\"/><HtmlAdapter port=\""
                + port + "\"/></JMXSystem>").getBytes("US-ASCII"));
        GlobalSystem.initialize(XMLData.valueOf("<Bootstrap><JMXProcess><GlobalSystem><JMXSystem configDataResource=\"file://"
                + config.getPath() + "\"/></GlobalSystem></JMXProcess></Bootstrap>"), "JMXProcess");
        try {
            String page = null;
            // Retries until the adapter answers HTTP, up to 50 times with 100 ms pauses; a failed
            // attempt leaves page null.
            for (int i = 0; i < 50 && null == page; i++) {
                try (InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
                    page = new String(in.readAllBytes(), "ISO-8859-1");
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            // The served page must mention GlobalSystemTest, the default domain set in the JMX
            // configuration.
            assertTrue(page, null != page && page.contains("GlobalSystemTest"));
        } finally {
            GlobalSystem.uninitialize();
        }
    }

    @Test
    public void aMissingSectionIsReported() throws Exception {
        try {
            // bootstrap.xml has no NoSuchProcess section, so initialize must throw
            // BadConfigFileException and leave GlobalSystem uninitialized, which is why no
            // uninitialize follows.
            GlobalSystem.initialize(bootstrap(), "NoSuchProcess");
            fail("initialized without a bootstrap section");
        } catch (BadConfigFileException expected) {
            assertFalse(GlobalSystem.isInitialized());
        }
    }
}
