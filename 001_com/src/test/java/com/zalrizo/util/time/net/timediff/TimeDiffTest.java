/*
 * Runs TimeDiffServer and TimeDiffClient on one loopback port with a 100 ms period and captures
 * System.out. It polls for up to five seconds for a difference line. It then interrupts and joins
 * the client, then the server, and checks that both have ended.
 */
package com.zalrizo.util.time.net.timediff;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

/**
 * The client sends its time to the server on loopback and the server logs the difference; both
 * end when interrupted.
 */
public class TimeDiffTest {

	@Test
	public void serverLogsDifferenceOfClientTime() throws Exception {
		int port;
		// Binding to port 0 and closing at once finds a port that was free a moment ago, for the
		// server to bind later.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// The settings are read while server and client are constructed, so the system properties
		// are set only around the constructors and restored before start.
		Properties saved = (Properties) System.getProperties().clone();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		TimeDiffServer server;
		TimeDiffClient client;
		try {
			System.setProperty("port", String.valueOf(port));
			System.setProperty("serverAddress", "127.0.0.1");
			System.setProperty("periodInMillis", "100");
			server = new TimeDiffServer();
			client = new TimeDiffClient();
		} finally {
			System.setProperties(saved);
		}
		// The autoflushing stream makes printed lines visible to the polling loop without waiting
		// for a buffer to fill.
		System.setOut(new PrintStream(buffer, true));
		try {
			server.start();
			client.start();
			// Stops at the first difference line, after at most 50 polls of 100 ms.
			for (int i = 0; i < 50 && !buffer.toString().contains("difference (local-remote): "); i++)
				Thread.sleep(100);
			client.interrupt();
			client.join(5000);
			server.interrupt();
			server.join(5000);
		} finally {
			System.setOut(out);
		}
		// The expected line carries the shared port as localport, tying it to this connection.
		assertTrue(buffer.toString(), buffer.toString().contains("localport=" + port + "]: difference (local-remote): "));
		assertFalse(client.isAlive());
		assertFalse(server.isAlive());
	}
}
