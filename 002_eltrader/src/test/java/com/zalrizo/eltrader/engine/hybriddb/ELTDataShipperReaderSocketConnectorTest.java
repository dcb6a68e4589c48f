/*
 * Checks that ELTDataShipperReaderSocketConnector, given two hosts that both accept, reads start
 * ids only from the first. Each host is a local ServerSocket whose background thread answers one
 * connection with a fixed reply.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import static org.junit.Assert.assertArrayEquals;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

public class ELTDataShipperReaderSocketConnectorTest {

    /** A writer that sends one start id to the first reader that connects. */
    private static ServerSocket serve(final int startId) throws Exception {
        // Port 0 lets the system pick a free port, read back through getLocalPort.
        final ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Writes the int 1 and then the start id; the test expects this reply to come back
                // as a one-element array of start ids.
                out.writeInt(1);
                out.writeInt(startId);
                out.flush();
            } catch (Exception e) {
                // closed by the test
            }
        });
        // Daemon, so a thread still blocked in accept, as on the second server, cannot keep the
        // JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Both hosts answer: the reader keeps the first one. */
    @Test
    public void connectStopsAtTheFirstHostThatAnswers() throws Exception {
        // The socket factories are set up from an empty GlobalSystem configuration before the
        // connector opens sockets.
        SocketFactoryManager.initialize(XMLData.valueOf("<?xml version=\"1.0\"?>\n<GlobalSystem/>"));
        // Closing the servers at the end makes a pending accept throw, which the serving thread
        // swallows.
        try (ServerSocket first = serve(7); ServerSocket second = serve(9)) {
            ELTDataShipperReaderSocketConnector connector = new ELTDataShipperReaderSocketConnector(
                    new String[] { "127.0.0.1", "127.0.0.1" }, new int[] { first.getLocalPort(), second.getLocalPort() });
            connector.connect();
            // 7, not 9 or both, shows the connector stopped after the first host.
            assertArrayEquals(new int[] { 7 }, connector.getStartIds());
        }
    }
}
