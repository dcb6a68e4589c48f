/*
 * Connects over TCP to localhost port 53103, with autoflush and no-delay on, and logs the latency
 * of each message the server sends. Raw bytes arriving in onData go through a MessageProcessor,
 * which hands each complete message to onMessage. onMessage reads a send timestamp from the
 * message and logs its age. Closing the connection halts the process, and an auto-shutdown service
 * set to a 60s delay also ends the run.
 */
package com.zalrizo.nio.channels.tcp.tests.channellatency;

import com.zalrizo.app.App;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.messages.IMessageListener;
import com.zalrizo.messages.MessageProcessor;
import com.zalrizo.properties.Properties;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;

public class Client {
	public static class ClientListener implements IPCChannelListener, IMessageListener {
		private final MessageProcessor	processor		= new MessageProcessor(this);
		private int						messageCount	= 0;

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
			// halt skips shutdown hooks and ends the process at once, so the client stops as soon
			// as the server drops the connection.
			Runtime.getRuntime().halt(0);
		}

		@Override
		public void onMessage(IPCChannel channel, ByteBuffer data) {
			messageCount++;
			// The server puts an int id at offset 0 and its nanoTime at offset 4. Absolute gets
			// leave the position alone, so remaining() still reports the full message length. For
			// example, a stamp of 1,000,000 read at 1,250,000 gives 250,000 ns, logged as 250 mks.
			long latencyNS = System.nanoTime() - data.getLong(data.position() + 4);
			GlobalSystem.getLogFacility().info().write(String.format("Client got %,d messages, msg id is %,d, len is %,d bytes, latency is %,d mks", messageCount, data.getInt(data.position()), data.remaining(), latencyNS / 1000));
		}
	}

	public static void main(String[] args) throws Exception {
		// softBufferSize is substituted through ${softBufferSize} into both write-buffer settings.
		// The nested listener class is named with $.
		App.mainForTest("properties.dump = ON", "properties.logAccess = ON",

		"softBufferSize=" + 100_000,

		"softSocketWriteBufferSize=${softBufferSize}",

		"socketSendBufferSize=${softBufferSize}",

		"services=SHUTDOWN,CLIENT",

		"SHUTDOWN.implClass=com.zalrizo.app.service.autoshutdown.AutoShutdown",

		"SHUTDOWN.delay=60s",

		"CLIENT.implClass=com.zalrizo.nio.channels.tcp.TcpChannel", "CLIENT.connectTo=localhost:53103",

		"CLIENT.listener.implClass=com.zalrizo.nio.channels.tcp.tests.channellatency.Client$ClientListener",

		"CLIENT.autoflush=ON", "CLIENT.tcpNoDelay=ON");
	}
}
