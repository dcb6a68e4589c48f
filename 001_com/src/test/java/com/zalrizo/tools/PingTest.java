package com.zalrizo.tools;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.zalrizo.eventsrvc.sockets.ChildJvm;

/**
 * The TCP and the UDP ping tools, PingServer and PingClient each started from its main in its own
 * JVM on 127.0.0.1, with the -D settings they read: the client's timestamps come back through the
 * server's echo, and it prints three round trips; the TCP client ends when the server closes the
 * connection.
 */
public class PingTest {

    private ChildJvm server;
    private ChildJvm client;

    @After
    public void stop() throws InterruptedException {
        // Both are child JVMs, stopped after every test, including one that fails.
        if (client != null)
            client.stop();
        if (server != null)
            server.stop();
    }

    @Test
    public void tcpClientGetsItsPingsEchoed() throws Exception {
        server = start("com.zalrizo.tools.tcp.ping.PingServer", 0);
        // The server is given port 0 and picks a free one. Its port is read from the line it
        // prints.
        String listening = server.await("Listening on /127.0.0.1:", 10000);
        assertNotNull("server not listening", listening);
        // The port is the text after the last colon.
        client = start("com.zalrizo.tools.tcp.ping.PingClient", Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1)));
        assertNotNull("client not accepted", server.await("Accepted client /127.0.0.1:", 10000));
        awaitRoundTrips();
    }

    @Test
    public void tcpClientEndsWhenTheServerClosesTheConnection() throws Exception {
        // Accepting and closing at once makes the client read end-of-stream and end with
        // EOFException.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client = start("com.zalrizo.tools.tcp.ping.PingClient", listener.getLocalPort());
            listener.accept().close();
            assertNotNull("client did not end", client.await("EOFException", 10000));
        }
    }

    @Test
    public void udpClientGetsItsPingsEchoed() throws Exception {
        int port;
        // The UDP server is given a port. The probe takes a free one and releases it before the
        // server binds it.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        server = start("com.zalrizo.tools.udp.ping.PingServer", port);
        assertNotNull("server not ready", server.await("Ready on /127.0.0.1:" + port, 10000));
        client = start("com.zalrizo.tools.udp.ping.PingClient", port);
        awaitRoundTrips();
    }

    private static ChildJvm start(String mainClass, int port) throws Exception {
        // The tools read host, port and delay as system properties.
        return new ChildJvm(new File("."), Arrays.asList("-Dhost=127.0.0.1", "-Dport=" + port, "-Ddelay=10"), mainClass);
    }

    private void awaitRoundTrips() throws InterruptedException {
        // Each of the three round trips must show within ten seconds.
        for (int i = 0; i < 3; i++)
            assertNotNull("no round trip " + (i + 1), client.await("Round trip was ", 10000));
    }
}
