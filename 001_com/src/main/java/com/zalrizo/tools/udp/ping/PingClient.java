/*
 * Measures UDP round-trip time. Each cycle sends one datagram holding the send time from
 * System.nanoTime. It then polls a non-blocking channel until the echo carrying that exact stamp
 * returns or 100 ms pass. A match prints the elapsed microseconds, a timeout prints Failed, and
 * the loop then waits the configured delay before the next ping. Replies are matched by their
 * stamp alone, with no sequence numbers or server clock.
 */
package com.zalrizo.tools.udp.ping;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PingClient {

    //note that payload size cannot be larger than 65535
    private static final int bufferSize = 65535;
    private static final String host = System.getProperty("host", "127.0.0.1");
    private static final int port = Integer.getInteger("port", 4447);
    private static final long delay = Integer.getInteger("delay", 1000);

    private static void printUsage() {
        System.out.println("App sends small UDP packets and expects to get the same reply. Round trip time is printed.");
        System.out.println();
        System.out.printf("-Dhost=%s%n", host);
        System.out.printf("-Dport=%d%n", port);
        System.out.printf("-Ddelay=%d%n", delay);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.net.preferIPv4Stack", "true");
        printUsage();
        ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize);

        DatagramChannel socket = DatagramChannel.open();
        // Non-blocking, so receive returns null when nothing has arrived and the loop below can
        // check the timeout between polls.
        socket.configureBlocking(false);

        InetSocketAddress address = new InetSocketAddress(host, port);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

        long delayNs = delay * 1000 * 1000;
        while (true) {
            buf.clear();

            long now = System.nanoTime();
            buf.putLong(now);
            buf.flip();
            socket.send(buf, address);

            buf.clear();
            long receivedTime;
            while (true) {
                // A late reply from an earlier, timed-out ping can arrive here and is
                // discarded because it carries that older timestamp.
                SocketAddress fromAddress = socket.receive(buf);
                receivedTime = System.nanoTime();
                if (fromAddress != null) {
                    // The absolute read at index 0 leaves the position after the received bytes,
                    // so the later flip still covers the whole reply.
                    if (buf.getLong(0) == now) {
                        break;
                    }
                    buf.clear();
                }

                //wait for 100ms.
                if (receivedTime - now > 100 * 1000 * 1000) {
                    // The buffer is empty at this point, so after the flip the first long read
                    // back is 0, which selects the Failed branch.
                    buf.putLong(0); // signal that we failed
                    break;
                }
            }

            buf.flip();
            long prevTime = buf.getLong();
            if (prevTime != 0) {
                long latency = (receivedTime - prevTime) / 1000;
                System.out.printf("[%s] Round trip was %,d us%n", df.format(new Date()), latency);
            } else {
                System.out.printf("[%s] Failed%n", df.format(new Date()));
            }

            while (System.nanoTime() - receivedTime < delayNs) {
            }
        }
    }
}
