/*
 * Connects a client and a server SocketCommunicationLink over a loopback socket pair for each
 * test. A message sent from the client is read on the server and handed to a Dispenser, whose
 * registry holds only an EchoServant under "Echo" and whose undelivered-message servant is
 * ReplyUndeliveredMessageServant; the reply is then read on the client. One test checks the lines
 * and correlation of a normal reply. The other checks the error reply for an unknown target, and
 * the origin it has after a Forwarder records the link it came from.
 */
package com.zalrizo.net.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.net.broker.link.Message;
import com.zalrizo.net.broker.link.SocketCommunicationLink;
import com.zalrizo.net.broker.servant.EchoServant;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Requests and replies of the communication broker over a socket link on loopback, dispensed to
 * servants by the target's base name.
 */
public class BrokerMessageRoutingTest {

    private ServerSocket serverSocket;
    private SocketCommunicationLink client;
    private SocketCommunicationLink server;
    private Dispenser dispenser;

    @Before
    public void setUp() throws Exception {
        // The connect completes against the backlog of one before accept is called, so both ends
        // are made on the test thread.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
        // Five-second read timeouts on both ends make a missing reply fail the test rather than
        // hang it.
        clientSocket.setSoTimeout(5000);
        Socket serverSocketEnd = serverSocket.accept();
        serverSocketEnd.setSoTimeout(5000);
        client = new SocketCommunicationLink(clientSocket);
        server = new SocketCommunicationLink(serverSocketEnd);

        Registry registry = new Registry();
        registry.put("Echo", new EchoServant(Collections.singletonList("Echo")));
        dispenser = new Dispenser(registry, new LinkRegistry(), new ReplyUndeliveredMessageServant());
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        server.close();
        serverSocket.close();
    }

    private static List<String> lines(Message message) {
        List<String> result = new ArrayList<String>();
        // Message is iterated as its lines, in order.
        for (String line : message)
            result.add(line);
        return result;
    }

    @Test
    public void requestReachesItsServantAndTheReplyGoesBackToTheOrigin() throws Exception {
        // The base name "Echo" picks the servant; the test expects "call-1" back as the
        // correlation of the reply's origin.
        client.send(new Message("Echo/call-1", "me").add("hello").add("line\twith tab"));

        Message request = server.recv();
        dispenser.perform(server, request);

        Message reply = client.recv();
        // The expected reply lines are the request's origin "me", then its target "Echo/call-1",
        // then the two body lines unchanged, the tab included.
        assertEquals(Arrays.asList("me", "Echo/call-1", "hello", "line\twith tab"), lines(reply));
        assertFalse(reply.error());
        assertEquals("call-1", Message.correlation(reply.origin()));
    }

    @Test
    public void requestToAnUnknownServantGetsAnErrorReplyThatStaysOneThroughForwarders() throws Exception {
        client.send(new Message("Nobody", "me").add("hello"));

        Message request = server.recv();
        dispenser.perform(server, request);

        Message reply = client.recv();
        assertTrue(reply.error());
        assertEquals("me", reply.target());
        assertEquals(ReplyUndeliveredMessageServant.UNDELIVERED, reply.body().get(0));

        // A forwarder passing the reply on puts the id of the link it came from before the origin.
        LinkRegistry links = new LinkRegistry();
        // add returns the Forwarder for the server link, which is then told which link, the
        // client, the reply came from.
        Forwarder toClient = links.add(server);
        toClient.rememberOriginLinkReference(client, reply);
        assertTrue(reply.origin().startsWith(LinkRegistry.AUTOREG_PREFIX));
        assertTrue(reply.error());
        // After the link id is put first, the second part of the split origin is still "Nobody"
        // with the error mark, so the mark travels on.
        assertEquals("Nobody" + Message.ERROR_MARK, Message.split(reply.origin())[1]);
    }
}
