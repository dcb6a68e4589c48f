/*
 * Builds one JSSESocketFactory before all tests from a JKS file that keytool writes into a
 * class-wide temporary folder. Each test opens a server socket on the loopback interface and
 * accepts and handshakes on a background thread. It then connects a client from the same factory
 * to that server's port. The test joins the accepting task with get so it can close the
 * server-side socket.
 */
package com.zalrizo.util.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrizo.util.xml.XMLData;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSL sockets of a JSSESocketFactory whose key and trust store (made by the JDK's keytool) hold
 * one self-signed certificate, "CN=peer", so each end of a connection shows the other that name.
 */
public class JSSESocketFactoryTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	private static JSSESocketFactory factory;

	@BeforeClass
	public static void createFactory() throws Exception {
		String keyStore = new File(root.getRoot(), "peer.jks").getPath();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-dname", "CN=peer", "-storetype", "JKS",
				"-keystore", keyStore, "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A nonzero exit code means no store was written; failing here fails every test instead of
		// letting them run against a missing file.
		assertEquals(0, keytool.waitFor());
		// One fragment, which also closes the element, is reused so KeyStore and TrustStore name
		// the same file. That is why each end trusts the other's certificate.
		String store = " keystoreResource=\"" + keyStore + "\" keystorePassword=\"secret\"/>";
		factory = new JSSESocketFactory(XMLData.valueOf("<?xml version=\"1.0\"?><SocketFactory>"
				+ "<KeyStore" + store + "<TrustStore" + store + "<SocketParameters/></SocketFactory>"));
	}

	@Test(timeout = 60000)
	public void aClientConnectsToAServerOfTheNameItExpects() throws Exception {
		try (ServerSocket server = factory.createServerSocket(XMLData.valueOf("<?xml version=\"1.0\"?><Server serverAddress=\"127.0.0.1\"/>"))) {
			FutureTask<SSLSocket> accepted = acceptAndHandshake(server);
			// serverDistinguishedName names the certificate the client expects, and the server
			// presents that same certificate.
			try (Socket client = factory.createSocket(clientConfig(server, " serverDistinguishedName=\"CN=peer\""))) {
				assertTrue(client.isConnected());
				accepted.get().close();
			}
		}
	}

	@Test(timeout = 60000)
	public void anAuthorizedClientStaysConnected() throws Exception {
		try (ServerSocket server = factory.createServerSocket(XMLData.valueOf("<?xml version=\"1.0\"?><Server serverAddress=\"127.0.0.1\"/>"))) {
			FutureTask<SSLSocket> accepted = acceptAndHandshake(server);
			// Both sockets are resources, so they close even when the authorizer check fails.
			try (Socket client = factory.createSocket(clientConfig(server, "")); SSLSocket socket = accepted.get()) {
				// The handshake event is built by hand from the accepted socket and its session.
				// ClientAuthorizer is given an allowed list holding only the client's name.
				new ClientAuthorizer(new String[] {"CN=peer"}).handshakeCompleted(new HandshakeCompletedEvent(socket, socket.getSession()));
				assertFalse(socket.isClosed());
			}
		}
	}

	/**
	 * The server's ephemeral port goes into the element. attributes is pasted verbatim inside the
	 * tag, so it must be empty or start with a space.
	 */
	private static XMLData clientConfig(ServerSocket server, String attributes) {
		return XMLData.valueOf("<?xml version=\"1.0\"?><Client clientLocalAddress=\"127.0.0.1\" address=\"127.0.0.1\" port=\""
				+ server.getLocalPort() + "\"" + attributes + "/>");
	}

	private static FutureTask<SSLSocket> acceptAndHandshake(ServerSocket server) {
		FutureTask<SSLSocket> accepted = new FutureTask<SSLSocket>(() -> {
			// accept blocks until the client connects. The handshake runs on this thread because
			// both ends must take part at once, and the test thread is busy creating the client.
			SSLSocket socket = (SSLSocket) server.accept();
			socket.startHandshake();
			return socket;
		});
		new Thread(accepted).start();
		return accepted;
	}
}
