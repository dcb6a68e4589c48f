/*
 * Accepts TCP connections on port 53103. Once the configured number of clients have connected, it
 * sends every stored client one message per second, carrying a sequence id and a send timestamp.
 * onNewChannel fills a fixed array of channels. The connection that fills the last slot runs
 * sendMessages on that same callback, which loops until a send fails and then halts the process.
 * Data from clients is passed to the MessageProcessor, and the resulting messages are ignored.
 */
package com.zalrizo.nio.channels.tcp.tests.channellatency;

import com.zalrizo.app.App;
import com.zalrizo.ipc.channels.IChannelServerListener;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.messages.IMessageListener;
import com.zalrizo.messages.MessageProcessor;
import com.zalrizo.properties.Properties;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;

public class Server {
	public static class ServerListener implements IChannelServerListener, IMessageListener {
		private final MessageProcessor	processor	= new MessageProcessor(this);
		private int						connectedCount	= 0;
		private final int				msgLength;
		/**
		 * Its size comes from clientCount, default 1; slots fill in connection order.
		 */
		private final IPCChannel[]		clients;

		public ServerListener(Properties props) {
			clients = new IPCChannel[props.getInt("clientCount", 1)];
			msgLength = props.getInt("msgLength", 100);
		}

		@Override
		public void onNewChannel(IPCChannel channel) {
			System.out.println("New connection!!! " + channel);
			// Every accepted channel feeds the processor, even one beyond the client limit.
			channel.setListener(processor);
			// Connections past clientCount are accepted but never stored or sent to.
			if (connectedCount < clients.length) {
				clients[connectedCount++] = channel;
				GlobalSystem.getLogFacility().info().write("Server: client connected " + channel);
				// Only the connection that fills the last slot starts sending; with clientCount=2,
				// that is the second one. sendMessages ends in halt, so this callback does not
				// return.
				if (connectedCount == clients.length)
					sendMessages();
			}
		}

		@Override
		public void onConnected(IPCChannel channel) {
		}

		@Override
		public void onClosed(IPCChannel channel) {
		}

		@Override
		public void onMessage(IPCChannel channel, ByteBuffer data) {
		}

		private void sendMessages() {
			// msgLength is 200 here and must be at least 12 bytes to hold the int id and long
			// stamp. The remaining bytes stay zero.
			ByteBuffer bb = ByteBuffer.allocate(msgLength);
			boolean done = false;
			for (int i = 1; !done; i++) {
				try {
					// An interrupt is logged and the round is sent anyway.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
				bb.putInt(0, i);
				// All clients in a round share one timestamp, so later clients' latency includes
				// the time spent sending to earlier ones.
				bb.putLong(4, System.nanoTime());
				for (IPCChannel clientChannel : clients) {
					// clear sets position to 0 and limit to capacity, so each client gets the full
					// msgLength bytes however the last send left the buffer.
					bb.clear();
					// A failed send to any client ends the whole loop.
					if (!MessageProcessor.send(bb, clientChannel)) {
						done = true;
						break;
					}
				}
			}
			GlobalSystem.getLogFacility().info().write("Done");
			Runtime.getRuntime().halt(0);
		}
	}

	public static void main(String[] args) throws Exception {
		// clientCount=2 and msgLength=200 are the keys the listener constructor reads.
		App.mainForTest("properties.dump = ON", "properties.logAccess = ON", "properties.dumpStack.names = SERVER.listener.implClass",

		"softBufferSize=" + 100_000,

		"softSocketWriteBufferSize=${softBufferSize}",

		"socketSendBufferSize=${softBufferSize}",

		"services=SHUTDOWN,SERVER",

		"SHUTDOWN.implClass=com.zalrizo.app.service.autoshutdown.AutoShutdown",

		"SHUTDOWN.delay=60s",

		"SERVER.implClass=com.zalrizo.nio.channels.tcp.TcpServer",

		"SERVER.accept.address=0.0.0.0:53103",

		"SERVER.serverListener.implClass=com.zalrizo.nio.channels.tcp.tests.channellatency.Server$ServerListener",

		"SERVER.serverListener.clientCount=2",
		"SERVER.serverListener.msgLength=200",

		"SERVER.newConnection.autoflush=ON", "SERVER.newConnection.tcpNoDelay=ON");
	}
}
