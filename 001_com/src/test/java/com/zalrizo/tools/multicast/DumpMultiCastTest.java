package com.zalrizo.tools.multicast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;

import org.junit.Test;

import com.zalrizo.eventsrvc.sockets.ChildJvm;

/**
 * DumpMultiCast started from its main in its own JVM joins its group on the loopback interface
 * and dumps each datagram sent there (time-to-live 0, so nothing leaves this host): the sender's
 * address, then the payload in hex and as text.
 */
public class DumpMultiCastTest {

    @Test
    public void datagramsSentToTheGroupAreDumped() throws Exception {
        // Port 0 lets the system pick a free port; it is read and the probe closed so the child
        // JVM can bind the same number.
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        ChildJvm dump = new ChildJvm(new File("."), Arrays.asList("-Dmcast_port=" + port, "-Dbind_addr=127.0.0.1"),
            "com.zalrizo.tools.multicast.DumpMultiCast");
        try (MulticastSocket sender = new MulticastSocket(0)) {
            // The sender goes out on the loopback interface, the same one bind_addr points the
            // dump at.
            sender.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
            sender.setTimeToLive(0);
            byte[] payload = "zalrizo".getBytes("US-ASCII");
            DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getByName("224.123.0.10"), port);
            // datagrams sent before the dump has joined the group are lost: send until one is dumped
            String header = null;
            for (int i = 0; i < 100 && header == null; i++) {
                sender.send(packet);
                // A dumped datagram starts with the sender's address and port and a colon; with
                // 100 ms per try the loop gives up after about 10 s.
                header = dump.await("/127.0.0.1:" + sender.getLocalPort() + ":", 100);
            }
            assertNotNull("nothing dumped", header);
            String hex = dump.await("0000: ", 5000);
            assertNotNull("no hex dump", hex);
            // The hex line must carry the seven ASCII bytes of the payload and end with the
            // payload as text.
            assertTrue(hex, hex.contains("7a 61 6c 72 69 7a 6f") && hex.trim().endsWith("zalrizo"));
        } finally {
            dump.stop();
        }
    }
}
