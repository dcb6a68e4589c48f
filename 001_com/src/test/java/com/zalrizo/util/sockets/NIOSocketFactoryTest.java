/*
 * Builds one NIOSocketFactory from an empty SocketParameters element and checks that the server
 * socket it makes from serverAddress and serverPort accepts like a blocking ServerSocket. accept
 * waits for a client that connects late. With SO_TIMEOUT set and no client, accept throws
 * SocketTimeoutException.
 */
package com.zalrizo.util.sockets;

import static org.junit.Assert.assertEquals;

import com.zalrizo.util.xml.XMLData;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

/**
 * An NIOSocketFactory configured without serverIsBlocking / clientIsBlocking, on loopback.
 */
public class NIOSocketFactoryTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own factory.
     */
    private final NIOSocketFactory factory = new NIOSocketFactory(XMLData.valueOf("<SocketFactory><SocketParameters/></SocketFactory>"));

    @Test(timeout = 10000)
    public void serverSocketWaitsInAcceptForAClient() throws Exception {
        // Port 0 lets the system choose a free port, read back with getLocalPort.
        try (ServerSocket server = factory.createServerSocket(XMLData.valueOf("<S serverAddress=\"127.0.0.1\" serverPort=\"0\"/>"))) {
            // the client connects only after accept has started waiting
            FutureTask<Socket> client = new FutureTask<>(() -> {
                // The delay lets accept start waiting before the connection arrives.
                Thread.sleep(200);
                return new Socket("127.0.0.1", server.getLocalPort());
            });
            new Thread(client).start();
            try (Socket accepted = server.accept(); Socket connected = client.get()) {
                // The accepted socket's remote port equals the client's local port, so both ends
                // belong to the same connection.
                assertEquals(connected.getLocalPort(), accepted.getPort());
            }
        }
    }

    @Test(timeout = 10000, expected = SocketTimeoutException.class)
    public void acceptTimeoutIsASocketTimeoutException() throws Exception {
        try (ServerSocket server = factory.createServerSocket(XMLData.valueOf("<S serverAddress=\"127.0.0.1\" serverPort=\"0\"/>"))) {
            server.setSoTimeout(100);
            server.accept();
        }
    }
}
