/*
 * Runs a one-shot TCP greeter: it binds the given address and port, then for each accepted
 * connection writes the message plus a newline and closes it.
 */
package com.zalrizo.util.sockets;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class CheckAccessServer {

	private static void printUsage() {
		System.out.printf("CheckAccessServer listens on ip:port, accepts incoming connection, sends the message to it, closes it, waits for new connections.%n%n"
				        + "Usage  : java com.zalrizo.util.sockets.CheckAccessServer <ip> <port> <message>%n"
						+ "Example: java com.zalrizo.util.sockets.CheckAccessServer 0.0.0.0 8888 \"Successfully connected. Code 43498. Bye\"%n");
		System.exit(1);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			printUsage();
		}
		final String ip = args[0];
		final int port = Integer.parseInt(args[1]);
		// getBytes uses the platform default charset; the added newline lets a line-reading client
		// finish.
		final byte[] msg = (args[2] + "\n").getBytes();

		final int backlogSize = 10;
		ServerSocket server = new ServerSocket();
		// Set before bind so a restart can reuse the port while old connections linger in
		// TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, port), backlogSize);
		System.out.printf("Listening for incoming connections at %s...%n", server.getLocalSocketAddress());

		while (true) {
			// Clients are served one at a time; a failure is printed and the loop keeps accepting.
			Socket s = server.accept();
			try {
				System.out.printf("%s: accepted client %s -> %s%n", new Date(), s.getRemoteSocketAddress(), s.getLocalSocketAddress());
				s.getOutputStream().write(msg);
				s.getOutputStream().flush();
				s.close();
				
			}
			catch (Exception e) {
				System.out.printf("Exception: %s%n", e);
			}

		}
	}
}
