/*
 * Lets one process ask another process on the same host to shut down, over a loopback TCP port
 * guarded by passcodes. The listening side calls start to bind the port, then blocks in
 * waitForTermination. That method reads one text line per connection and answers '+' and returns
 * the mapped value, or answers '-'. The accepted socket of a valid request is kept in clientSocket
 * until stop closes it together with the listener. terminateForebear is the requesting side: after
 * a '+' it reads until end of stream, so it returns only once the other process has run stop or
 * the response timeout has expired.
 */
package com.zalrizo.net.broker.daemon;

import com.zalrizo.util.GlobalSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * 
 * IDaemonTerminator implementation based on non-SSL socket. The target service creates instance of this class and listens for shutdown requests.
 * - for each received shutdown request it is checked whether the passcode is valid
 * - for valid passcode, the request is answered with '+' and waitForTermination returns the value mapped to that passcode
 * - for invalid passcode, the request is answered with '-' and ignored
 * 
 */
public class PlainSocketTerminator
	implements IDaemonTask, IDaemonTerminator
{
	private static final Charset utf8Charset = Charset.forName("UTF-8");
	private final int port;
	private final String defaultPasscode;
	/**
	 * Maps each accepted passcode to the value waitForTermination returns; a passcode not in the
	 * map is answered with '-'.
	 */
	private final Map<String, Integer> passcodes;
	/**
	 * Socket read timeouts in milliseconds: requestTimeout bounds reading the passcode line on the
	 * listening side, and responseTimeout bounds each read of the reply in terminateForebear.
	 */
	private final int requestTimeout;
	private final int responseTimeout;

	private ServerSocket serverSocket;
	/**
	 * Socket of the accepted valid request, left open so the requester keeps waiting until stop
	 * closes it.
	 */
	private Socket clientSocket;
	
	/**
	 * Loopback address used both for binding and for connecting, so only connections from this
	 * host reach the listener.
	 */
	private static final InetAddress localAddress = localhost(); 

	public PlainSocketTerminator(int port, Map<String, Integer> passcodes, int requestTimeout, int responseTimeout) {
		if(passcodes.isEmpty()) {
			throw new IllegalArgumentException("cases");
		}
		this.port = port;
		// The default passcode used for a null argument is the first key in the map's iteration
		// order, so with several keys it depends on the map implementation.
		this.defaultPasscode = passcodes.keySet().iterator().next();
		this.passcodes = passcodes;
		this.requestTimeout = requestTimeout;
		this.responseTimeout = responseTimeout;
	}

	protected void log(Object message) {
		GlobalSystem.getLogFacility().debug().write(message);
	}

	protected void log(Throwable e) {
		GlobalSystem.getLogFacility().debug().write(e);
	}

	@Override
	public void terminateForebear(String passcode) {
		if(passcode == null) {
			passcode = defaultPasscode;
		}
		try 
		{
			Socket clientSocket = new Socket(localAddress,port);
			try {
				clientSocket.setSoTimeout(responseTimeout);				
				OutputStream outputStream = clientSocket.getOutputStream();
				outputStream.write(passcode.getBytes(utf8Charset));
				outputStream.write('\n');
				outputStream.flush();
				InputStream inputStream = clientSocket.getInputStream();
				// Reads exactly one reply byte; -1 means the peer closed the connection without
				// answering.
				switch(inputStream.read()) {
				case '+':
					log("forebear accepted passcode, it is shutting down");
					// The peer holds the connection open until its stop runs, so draining to end
					// of stream waits for its shutdown; a read timeout lands in the IOException
					// handler below.
					drain(inputStream);
					break;
				case '-':
					log("forebear rejected passcode, it is still alive");
					break;
				case -1:
					log("forebear has closed connection, it is probably shutting down");
					break;
				default:
					log("unexpected response from forebear, maybe someone else occupied its place");
				}
			} finally {
				clientSocket.close();
			}
		}
		catch(ConnectException e)
		{
			log("can't connect to forebear, it is not alive");
		}
		catch(IOException e)
		{
			log(e);
		}
	}
	
	private void drain(InputStream inputStream) throws IOException {
		while(inputStream.read() != -1) {}
	}

	@Override
	public void start() {
		// A second start without stop is rejected instead of replacing the first listener.
		if(serverSocket != null) {
			throw new IllegalStateException("it is already started");
		}
		try {
			// Backlog of 50 pending connections, bound to loopback only.
			serverSocket = new ServerSocket(port,50,localAddress);
			log("it has come up");
		} catch (BindException e) {
			throw new IllegalStateException("can't start listening for shutdown request, maybe someone else occupied its place",e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public void stop() {
		// Each field is copied to a local and cleared before closing, so a repeated stop finds
		// null and closes nothing twice.
		ServerSocket serverSocket = this.serverSocket;
		if(serverSocket != null) {
			this.serverSocket = null;
			try {
				// Closing the listener makes a blocked accept in waitForTermination throw an
				// IOException, which ends that method with result 0.
				serverSocket.close();
			} catch (IOException e) {
				log(e);
			}
		}
		Socket clientSocket = this.clientSocket;
		if(clientSocket != null) {
			this.clientSocket = null;
			try {
				clientSocket.close();
			} catch (IOException e) {
				log(e);
			}
		}
	}

	@Override
	public int waitForTermination() {
		int result = 0;
		ServerSocket serverSocket = this.serverSocket;
		if(serverSocket == null) {
			throw new IllegalStateException("it has not been started yet");
		}
		try
		{
			while(true) {
				try
				{
					// An IOException from accept is not caught by the inner handlers and leaves
					// the loop, so the method returns 0.
					Socket client = serverSocket.accept();
					try {
						// A timeout or read error here is logged, the connection is closed in
						// finally and the loop keeps accepting.
						String passcode = read(client, requestTimeout);
						OutputStream outputStream = client.getOutputStream();
						Integer input = passcodes.get(passcode);
						if(input != null) {
							log("got valid shutdown request");
							outputStream.write('+');
							// Moving the socket into the field and clearing client keeps finally
							// from closing it; the requester sees end of stream only when stop
							// closes it.
							clientSocket = client;
							client = null;
							return input.intValue();
						} else {
							log("bad passcode, ignored shutdown request");
							outputStream.write('-');
						}
					} catch (IOException e) {
						log(e);
					}
					finally {
						if(client != null) {
							client.close();
						}
					}
				} catch(SecurityException e) {
					log(e);
				}
			}
		}
		catch(IOException e)
		{
			log(e);
		}
		return result;
	}
	
	/**
	 * Bounds each read by soTimeout and reads one line in the platform default charset; returns
	 * null if the peer closes before sending any character.
	 */
	static String read(Socket socket, int soTimeout) throws IOException {
		socket.setSoTimeout(soTimeout);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		return reader.readLine();
	}
	
	/**
	 * Milliseconds from System.nanoTime narrowed to int, so the value wraps about every 24.8 days
	 * and only differences are meaningful.
	 */
	static int time() {
		return (int)(System.nanoTime() / 1000000L);
	}
	
	/**
	 * True only when key1 has exactly length bytes and they equal the first length bytes of key2;
	 * key1 {1,2}, key2 {1,2,3}, length 2 gives true, while length 3 fails the length check. A key2
	 * shorter than length throws ArrayIndexOutOfBoundsException.
	 */
	static boolean match(byte[] key1, byte[] key2, int length) {
		if(key1.length != length) {
			return false;
		}
		for(int i = 0; i < length; ++i) {
			if(key1[i] != key2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * InetAddress.getByName(null) yields the loopback address; the checked exception is rethrown
	 * unchecked because a static field initializer calls this.
	 */
	static InetAddress localhost() {
		try {
			return InetAddress.getByName(null);
		} catch (UnknownHostException e) {
			throw new RuntimeException("unexpected",e);
		}
	}
}
