/*
 * Starts a FAST server and client on loopback TCP, both built from XML configurations, and checks
 * that every one of 20000 messages the server sends reaches the client even though the server's
 * sender buffer is only one kilobyte. The server listener releases a latch when a session opens,
 * and the test waits on it before sending. The client listener counts the messages it decodes. The
 * test thread polls that count until all have arrived. The server is opened before the client so
 * that the acceptor is listening when the connector connects.
 */
package com.zalrizo.protocol.fast;

import static org.junit.Assert.assertEquals;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A FAST server and client on 127.0.0.1: the server sends messages, the client decodes them.
 */
public class FastServerTest
{
    /**
     * XML prolog put in front of every configuration string given to XMLData.valueOf.
     */
    private static final String HEADER = "<?xml version=\"1.0\"?>\n";

    /**
     * The 30-second timeout makes a writer that is never woken fail the test instead of hanging
     * the build.
     */
    @Test(timeout = 30000)
    public void writerWaitingOnAFullSenderBufferIsWokenWhenTheBufferEmpties() throws Exception
    {
        // registers the plain "StandardSocket" factory, as GlobalSystem does at start
        SocketFactoryManager.initialize(XMLData.valueOf(HEADER + "<GlobalSystem/>"));
        // The port comes from binding an ephemeral ServerSocket and closing it at once, so it
        // stays free only as long as nothing else takes it before the acceptor binds.
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // a one-kilobyte sender buffer fills while the sender thread flushes, so the writer waits
        XMLData server = XMLData.valueOf(HEADER + "<Server>"
            + "<ConnectionHandler implementation=\"com.zalrizo.protocol.fast.FastServerHandler\">"
            + "<ProtocolStack implementation=\"com.zalrizo.protocol.DefaultProtocolStack\" isDefault=\"true\">"
            + "<Protocol implementation=\"com.zalrizo.protocol.concurrent.ReceiverThread\"/>"
            + "<Protocol implementation=\"com.zalrizo.protocol.fast.FastServerSession\" maxCapacityInKB=\"1\""
            + " isDisconnectingIfFull=\"false\" isLoggingWait=\"false\"/>"
            + "</ProtocolStack></ConnectionHandler>"
            + "<Acceptor implementation=\"com.zalrizo.protocol.sockets.TCPAcceptor\" serverAddress=\"127.0.0.1\""
            + " serverPort=\"" + port + "\" socketFactoryName=\"StandardSocket\"/></Server>");
        // The client connects to the same loopback port that the server's acceptor listens on.
        XMLData client = XMLData.valueOf(HEADER + "<Client>"
            + "<ConnectionHandler implementation=\"com.zalrizo.protocol.fast.DefaultFastClientHandler\"/>"
            + "<Connector implementation=\"com.zalrizo.protocol.sockets.TCPConnector\" clientRemoteAddress=\"127.0.0.1\""
            + " clientRemotePort=\"" + port + "\" socketFactoryName=\"StandardSocket\"/></Client>");
        // The loop below sets a number on tag 0 and text on tag 1, matching the order Id, Text
        // given here.
        FastMessageTemplate template = new FastMessageTemplate("Tick", new PrimitiveFieldInstruction[] {
            new PrimitiveFieldInstruction("Id", FastFieldType.UNSIGNED),
            new PrimitiveFieldInstruction("Text", FastFieldType.ASCII) });
        // Counted down by the server listener so that sendMessageToAll is only called once the
        // client's session exists to receive it.
        final CountDownLatch opened = new CountDownLatch(1);
        // Incremented on the client's receiving side and read by the test thread; an AtomicInteger
        // makes each increment visible across threads.
        final AtomicInteger received = new AtomicInteger();

        FastServer fastServer = new FastServer(server, new FastListenerBase() {
            public void onSessionOpened(IFastSessionHandle session)
            {
                opened.countDown();
            }
        }, new FastMessageTemplate[] { template });
        fastServer.open();
        FastClient fastClient = new FastClient(client, new FastListenerBase() {
            protected void onMessageReceivedImpl(IFastMessage message, IFastSessionHandle session)
            {
                received.incrementAndGet();
            }
        }, new FastMessageTemplate[0]);
        try
        {
            fastClient.open();
            opened.await();
            // One message object is reused for all sends.
            DefaultFastMessage message = new DefaultFastMessage(template, 1L);
            int count = 20000;
            for (int i = 0; i < count; i++)
            {
                // Clearing first means each send carries only this iteration's Id and Text.
                message.clear();
                message.setNumericValueByFieldTag(0, i);
                message.setStringValueByFieldTag(1, "tick number " + i + " with some text after it");
                // Once the one-kilobyte buffer is full, this call is where the writer waits; if it
                // were never woken, the loop would stall until the timeout.
                fastServer.sendMessageToAll(template, message, false, false);
            }
            // Busy-waits in 20 ms steps; the only bound on this wait is the test timeout.
            while (received.get() < count)
            {
                Thread.sleep(20);
            }
            // The loop ends at count or more, so equality also catches duplicate deliveries seen
            // by that moment.
            assertEquals(count, received.get());
        }
        finally
        {
            fastClient.closeSession();
            fastServer.closeServer();
        }
    }
}
