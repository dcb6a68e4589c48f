/*
 * Runs a server and a client in one application on port 53101 for a short message exchange. The
 * server greets each new connection. The client answers the first message it gets with one message
 * of its own. The server replies to each message with one that quotes it back. Both sides feed raw
 * bytes through a MessageProcessor that splits them into messages for onMessage. An auto-shutdown
 * service ends the run after 2s.
 */
package com.zalrizo.nio.channels.tcp.tests.simple;

import com.zalrizo.app.App;
import com.zalrizo.ipc.channels.IChannelServerListener;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.messages.IMessageListener;
import com.zalrizo.messages.MessageProcessor;
import com.zalrizo.properties.Properties;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;

public class TcpChannelsTest {

	public static class ServerListener implements IChannelServerListener, IPCChannelListener, IMessageListener {
		private final MessageProcessor	processor	= new MessageProcessor(this);

		public ServerListener(Properties props) {
		}

		@Override
		public void onNewChannel(IPCChannel channel) {
			GlobalSystem.getLogFacility().info().write("Server: New connection!!! " + channel);
			// The listener itself, not the bare processor, is set here, so onData feeds the
			// processor and onClosed still logs.
			channel.setListener(this);
			// The greeting is sent only after the listener is in place.
			MessageProcessor.send(ByteBuffer.wrap("Hello from Server".getBytes()), channel);
		}

		@Override
		public void onConnected(IPCChannel channel) {
		}

		@Override
		public void onData(IPCChannel channel, ByteBuffer data) {
			processor.processData(channel, data);
		}

		@Override
		public void onClosed(IPCChannel channel) {
			GlobalSystem.getLogFacility().info().write("Server: Connection closed");
		}

		@Override
		public void onMessage(IPCChannel channel, ByteBuffer data) {
			// The text is decoded straight from the backing array with the platform default
			// charset, which needs an array-backed buffer.
			GlobalSystem.getLogFacility().info().write("Server got message: <" + new String(data.array(), data.position(), data.remaining()) + ">");
			// The reply quotes the received text. Since the client sends just once, the exchange
			// stops here.
			MessageProcessor.send(ByteBuffer.wrap(("Reply from Server. Got your '" + new String(data.array(), data.position(), data.remaining()) + "'.").getBytes()), channel);
		}
	}

	public static class ClientListener implements IPCChannelListener, IMessageListener {
		private final MessageProcessor	processor	= new MessageProcessor(this);

		public ClientListener(Properties props) {
		}

		@Override
		public void onData(IPCChannel channel, ByteBuffer data) {
			processor.processData(channel, data);
		}

		@Override
		public void onConnected(IPCChannel channel) {
			GlobalSystem.getLogFacility().info().write("Client: Connected to server, " + channel);
		}

		@Override
		public void onClosed(IPCChannel channel) {
			GlobalSystem.getLogFacility().info().write("Client: Connection closed");
		}

		/**
		 * Counts the messages this client has received, starting at 0.
		 */
		int	count	= 0;

		@Override
		public void onMessage(IPCChannel channel, ByteBuffer data) {
			GlobalSystem.getLogFacility().info().write("Client got message: <" + new String(data.array(), data.position(), data.remaining()) + ">");
			// Only the first message, the server's greeting, gets a reply. count then moves from 0
			// to 1, so the server's reply is only logged.
			if (count++ == 0)
				MessageProcessor.send(ByteBuffer.wrap("I am a client message".getBytes()), channel);
		}
	}

	public void testConnection() throws Exception {
		// The server side has tcpNoDelay on and the client side has it off. SHUTDOWN.delay=2s
		// bounds the run.
		App.mainForTest("properties.dump = ON", "properties.logAccess = ON",

		"services=SHUTDOWN,SERVER,CLIENT",

		"SHUTDOWN.implClass=com.zalrizo.app.service.autoshutdown.AutoShutdown",

		"SHUTDOWN.delay=2s",

		"SERVER.implClass=com.zalrizo.nio.channels.tcp.TcpServer",

		"SERVER.accept.address=0.0.0.0:53101",

		"SERVER.serverListener.implClass=com.zalrizo.nio.channels.tcp.tests.simple.TcpChannelsTest$ServerListener",

		"SERVER.newConnection.autoflush=ON", "SERVER.newConnection.tcpNoDelay=ON",

		"CLIENT.implClass=com.zalrizo.nio.channels.tcp.TcpChannel", "CLIENT.connectTo=localhost:53101",

		"CLIENT.listener.implClass=com.zalrizo.nio.channels.tcp.tests.simple.TcpChannelsTest$ClientListener",

		"CLIENT.autoflush=ON", "CLIENT.tcpNoDelay=OFF");
	}

	public static void main(String[] args) throws Exception {
		new TcpChannelsTest().testConnection();
	}
}
