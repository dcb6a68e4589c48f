/*
 * Echoes every UDP datagram back to the address it came from, busy-polling a non-blocking channel
 * bound to the configured host and port. Each datagram is received into one reused buffer, flipped
 * so only the received bytes are sent, and returned unchanged.
 */
package com.zalrizo.tools.udp.ping;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class PingServer {

    //note that payload size cannot be larger than 65535
    private static final int bufferSize = 65535;
    private static final String host = System.getProperty("host", "0.0.0.0");
    private static final int port = Integer.getInteger("port", 4447);

    private static void printUsage() {
        System.out.println("App listens for UDP packets and echoes back the packet as soon as it can.");
        System.out.println();
        System.out.printf("-Dhost=%s%n", host);
        System.out.printf("-Dport=%d%n", port);
        System.out.println();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.net.preferIPv4Stack", "true");
        printUsage();
        DatagramChannel server = DatagramChannel.open();
        InetSocketAddress address = new InetSocketAddress(host, port);
        server.socket().bind(address);
        server.configureBlocking(false);

        ByteBuffer bb = ByteBuffer.allocateDirect(bufferSize);

        System.out.println("Ready on " + address);
        while (true) {
            bb.clear();
            // Returns null when no datagram is waiting; the loop then polls again at once, keeping
            // the thread busy.
            SocketAddress clientAddress = server.receive(bb);
            if (clientAddress != null) {
                bb.flip();
                server.send(bb, clientAddress);
            }
        }
    }
}
