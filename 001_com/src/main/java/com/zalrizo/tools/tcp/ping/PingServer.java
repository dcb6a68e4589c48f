/*
 * Echoes TCP bytes back to one client at a time. It accepts a connection, then loops reading
 * whatever arrives and writing the same bytes back until the peer closes or an error occurs. The
 * socket is then closed and the next client is accepted. One large buffer serves every connection,
 * since connections are handled strictly one after another.
 */
package com.zalrizo.tools.tcp.ping;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class PingServer {

    private static final String host = System.getProperty("host", "0.0.0.0");
    private static final int port = Integer.getInteger("port", 4447);

    private static void printUsage() {
        System.out.println("App listens for TCP connection and echoes the data as soon as it can.");
        System.out.println();
        System.out.printf("-Dhost=%s%n", host);
        System.out.printf("-Dport=%d%n", port);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.net.preferIPv4Stack", "true");
        printUsage();
        ServerSocketChannel serverSocket = ServerSocketChannel.open();
        // Accept blocks until a client arrives; only the accepted socket is switched to
        // non-blocking.
        serverSocket.configureBlocking(true);
        InetSocketAddress address = new InetSocketAddress(host, port);
        serverSocket.bind(address);
        System.out.println("Listening on " + serverSocket.getLocalAddress());

        ByteBuffer buf = ByteBuffer.allocate(10000000);

        while (true) {
            // wait for new client connecting
            SocketChannel socket = serverSocket.accept();
            System.out.println("Accepted client " + socket.getRemoteAddress());

            try {
                socket.socket().setTcpNoDelay(true);
                // In non-blocking mode read returns 0 when nothing is pending, so the loop below
                // polls continuously instead of waiting.
                socket.configureBlocking(false);
                while (true) {
                    buf.clear();
                    int read = socket.read(buf);
                    if (read < 0) {
                        // A negative read means end of stream; throwing sends it down the same
                        // close-and-continue path as real errors, and its message is printed.
                        throw new Exception("Socket is gracefully closed");
                    }

                    if (read > 0) {
                        buf.flip();
                        while (buf.remaining() > 0) {
                            socket.write(buf);
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    // ignore
                }
                System.out.println("Exception: " + e.getMessage());
            }
        }
    }
}
