package com.zalrizo.net.broadcaster;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A broadcaster client on loopback, served by its dispatching thread.
 */
public class ClientTest {

    @Test(timeout = 20000)
    public void theClientIsClosedWhenThePeerClosesTheConnection() throws Exception {
        // Port 0 takes any free port; bound to loopback only.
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
            // Accepting and closing at once is the peer closing the connection.
            server.accept().close();
            // Waits at most 5 s, well inside the 20 s test timeout.
            assertTrue("onClosed", closed.await(5, TimeUnit.SECONDS));
        } finally {
            // Closed in finally so the dispatching thread does not outlive a failed test.
            dispatching.close();
            server.close();
        }
    }
}
