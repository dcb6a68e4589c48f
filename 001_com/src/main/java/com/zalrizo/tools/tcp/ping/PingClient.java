/*
 * Measures TCP round-trip time against an echo server. It connects once, then repeatedly writes
 * the current System.nanoTime value as 8 bytes, waits until 8 bytes come back and prints the
 * elapsed microseconds. Host, port and the pause between pings come from system properties. The
 * echoed value is the client's own send time, so the server's clock plays no part.
 */
package com.zalrizo.tools.tcp.ping;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PingClient {
    private static final String host = System.getProperty("host", "127.0.0.1");
    private static final int port = Integer.getInteger("port", 4447);
    /**
     * Pause in milliseconds, later scaled to nanoseconds: 1000 becomes 1,000,000,000.
     */
    private static final long delay = Integer.getInteger("delay", 1000);

    private static void printUsage() {
        System.out.println("App connects to TCP server, sends 8 byte data and expects to get the same reply. Round trip time is printed.");
        System.out.println();
        System.out.printf("-Dhost=%s%n", host);
        System.out.printf("-Dport=%d%n", port);
        System.out.printf("-Ddelay=%d%n", delay);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.net.preferIPv4Stack", "true");
        printUsage();

        SocketChannel socket = SocketChannel.open();
        InetSocketAddress address = new InetSocketAddress(host, port);
        System.out.printf("Connecting to " + address + "...");
        socket.connect(address);
        System.out.println("Connected!");
        // Disables Nagle's algorithm so each small 8-byte write goes out at once instead of being
        // held back to be merged with later data, which would inflate the measured time.
        socket.socket().setTcpNoDelay(true);

        ByteBuffer buf = ByteBuffer.allocate(10000000);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

        long delayNs = delay * 1000 * 1000;
        while (true) {
            buf.clear();
            buf.putLong(System.nanoTime());
            buf.flip();
            while(buf.remaining() > 0){
                socket.write(buf);
            }

            buf.clear();
            // Keeps reading until at least the 8 echoed bytes are in, because a single read may
            // deliver fewer.
            while (buf.position() < 8) {
                if (socket.read(buf) < 0) {
                    throw new EOFException("Connection closed before the full echo arrived");
                }
            }
            long now = System.nanoTime();

            buf.flip();
            long prevTime = buf.getLong();
            // Nanoseconds become microseconds by integer division: 1,234,567 ns prints as 1,234
            // us.
            long latency = (now - prevTime) / 1000;
            System.out.printf("[%s] Round trip was %,d us%n", df.format(new Date()), latency);

            if (buf.remaining() > 0) {
                System.out.println("Error?.. Got more than expected bytes");
                System.exit(1);
            }

            // Spins without sleeping until the delay has passed since the reply arrived.
            while (System.nanoTime() - now < delayNs) {
            }
        }
    }

}
