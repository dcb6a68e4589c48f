/*
 * Starts a notification client against a loopback server socket and checks that the listener hears
 * onClosed once the server side drops the connection. It then writes messages through a channel
 * stub backed by a fixed buffer, to check that a message that does not fit leaves no bytes behind.
 */
package com.zalrizo.net.broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A broadcaster client on loopback, served by its dispatching thread, and the messages it queues.
 */
public class ClientTest {

    @Test(timeout = 20000)
    public void theClientIsClosedWhenThePeerClosesTheConnection() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ClientDispatchingThread dispatching = new ClientDispatchingThread();
        final CountDownLatch closed = new CountDownLatch(1);
        try {
            dispatching.createNotificationClient("127.0.0.1", server.getLocalPort(), new IMessageListener() {
                public void onMessage(Message message) {
                }

                public void onClosed(IChannel channel) {
                    closed.countDown();
                }
            });
            // Accepting and closing at once is the peer closing the connection, so the client's
            // listener must count the latch down within five seconds.
            server.accept().close();
            assertTrue("onClosed", closed.await(5, TimeUnit.SECONDS));
        } finally {
            dispatching.close();
            server.close();
        }
    }

    @Test
    public void aMessageThatDoesNotFitLeavesNothingOfItInTheWriteBuffer() {
        final ByteBuffer buffer = ByteBuffer.allocate(30);
        // The stub writes straight into the 30-byte buffer, so whatever a message writes before it
        // stops stays in the buffer.
        IChannel chan = new IChannel() {
            public int writeInt(int value) {
                buffer.putInt(value);
                return 4;
            }

            public int write(byte[] data, int offset, int length) {
                buffer.put(data, offset, length);
                return length;
            }

            public void close() {
            }
        };
        assertTrue(new Message("a", "b", "first").write(chan));
        assertFalse(new Message("c", "d", "second").write(chan));
        buffer.flip();
        assertEquals("first", Message.read(buffer, null).getText());
        // Nothing past the first message remains, so the rejected second message left no partial
        // bytes.
        assertEquals(0, buffer.remaining());
    }
}
