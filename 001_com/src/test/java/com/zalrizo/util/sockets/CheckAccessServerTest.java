/*
 * Starts CheckAccessServer in a child JVM with this test's java binary and class path on port 0.
 * It reads the bound port from the first output line. Two clients in turn must each get the
 * message followed by end of stream. After each client, the server must print one "accepted" line.
 */
package com.zalrizo.util.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * CheckAccessServer (it never returns, so it runs in a process of its own on an ephemeral
 * loopback port) sends its message to each client that connects and closes the connection.
 */
public class CheckAccessServerTest {

	@Test
	public void eachClientReceivesTheMessage() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), CheckAccessServer.class.getName(),
				"127.0.0.1", "0", "Connected. Bye").redirectErrorStream(true).start();
		try {
			BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String listening = serverOut.readLine();
			assertTrue(listening, listening.startsWith("Listening for incoming connections at /127.0.0.1:"));
			int port = Integer.parseInt(listening.replaceAll(".*:(\\d+)\\.\\.\\.$", "$1"));
			for (int i = 0; i < 2; i++) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					// A silent server then fails the read instead of hanging the test.
					socket.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					assertEquals("Connected. Bye", in.readLine());
					// null means the server closed the connection after the one line.
					assertEquals(null, in.readLine());
				}
				assertTrue(serverOut.readLine().contains(": accepted client /127.0.0.1:"));
			}
		} finally {
			// destroy runs in finally, so the child JVM never outlives a failed assertion.
			server.destroy();
			server.waitFor(5, TimeUnit.SECONDS);
		}
	}
}
