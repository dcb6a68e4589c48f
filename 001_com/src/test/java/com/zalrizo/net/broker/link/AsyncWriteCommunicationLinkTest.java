package com.zalrizo.net.broker.link;

import com.zalrizo.util.xml.XMLData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The asynchronous write link over a socket link, as the broker's server side wraps it.
 */
public class AsyncWriteCommunicationLinkTest {

    /**
     * Passes only if every send and the close return within the timeout; a send that blocked on
     * the dead connection would fail it.
     */
    @Test(timeout = 20000)
    public void sendsGoOnAfterTheConnectionFails() throws Exception {
        // flushed when the queue is empty (the default), and flushed by each send
        for (String config : new String[] { "<Server bufferWriteCapacity=\"1\"/>",
                "<Server bufferWriteCapacity=\"1\" bufferFlushWhenQueueIsEmpty=\"false\"/>" }) {
            ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
            Socket peer = serverSocket.accept();
            // Only the one connection is needed, so the listener is closed.
            serverSocket.close();
            // the peer resets the connection
            peer.setSoLinger(true, 0);
            peer.close();

            // Wraps the client end of the reset connection as the broker's server side would.
            ICommunicationLink link = AsyncWriteCommunicationLink.newInstance(new XMLData(config), new SocketCommunicationLink(socket));
            try {
                // the writer drops what it cannot send, so its queue of one keeps taking messages
                for (int i = 0; i < 5; i++)
                    link.send(new Message("Echo", "me").add("hello"));
            } finally {
                // Closed in finally so the link is shut even when a send throws.
                link.close();
            }
        }
    }
}
