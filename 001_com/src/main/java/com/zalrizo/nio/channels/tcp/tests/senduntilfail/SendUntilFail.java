/*
 * A client-only test that connects to localhost port 53102 with autoflush off. On connecting, it
 * writes single bytes until a write reports failure, then logs how many bytes it wrote. The small
 * write buffers, a 10,000 soft limit and a 50,000 socket send buffer, bound how much can be
 * queued. Incoming data is ignored, and a closed connection halts the process with status 1.
 */
package com.zalrizo.nio.channels.tcp.tests.senduntilfail;

import com.zalrizo.app.App;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.properties.Properties;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.test.TestUtils;

import java.nio.ByteBuffer;

public class SendUntilFail {

	public static class ClientListener implements IPCChannelListener {

		public ClientListener(Properties props) {
		}

		@Override
		public void onData(IPCChannel channel, ByteBuffer data) {
		}

		@Override
		public void onConnected(IPCChannel channel) {
			GlobalSystem.getLogFacility().info().write("Connected to server, " + channel);
			int k = 0;
			while (true) {
				// The loop sleeps 10 ms at every 1024th byte, counting from the first: k = 0,
				// 1024, 2048, and so on.
				if ((k & 1023) == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The byte written is the low 8 bits of k. When a write returns false the loop
				// ends, and k then equals the number of bytes accepted.
				if (!channel.write((byte) k))
					break;
				k++;
			}
			TestUtils.log(String.format("Wrote %,d bytes", k));
		}

		@Override
		public void onClosed(IPCChannel channel) {
			GlobalSystem.getLogFacility().info().write("onClosed()");
			// Status 1 marks a run that ended because the connection closed.
			Runtime.getRuntime().halt(1);
		}
	}

	public void testConnection() throws Exception {
		App.mainForTest("properties.dump = ON", "properties.logAccess = ON",

		"softSocketWriteBufferSize=10000",

		"socketSendBufferSize=50000",

		"services=SHUTDOWN,CLIENT",

		"SHUTDOWN.implClass=com.zalrizo.app.service.autoshutdown.AutoShutdown",

		"SHUTDOWN.delay=60s",

		"CLIENT.implClass=com.zalrizo.nio.channels.tcp.TcpChannel", "CLIENT.connectTo=localhost:53102",

		"CLIENT.listener.implClass=com.zalrizo.nio.channels.tcp.tests.senduntilfail.SendUntilFail$ClientListener",

		"CLIENT.autoflush=OFF");
	}

	public static void main(String[] args) throws Exception {
		new SendUntilFail().testConnection();
	}
}
