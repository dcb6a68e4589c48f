/*
 * Measures native channel throughput with a receiving server and a sending client in separate
 * processes, both opened on the same channel name. With no arguments, main forks both roles and
 * asserts that both exit with 0. The client sends 20,000,000 messages of 150 bytes; the server
 * counts them, prints bandwidth about once a second and gives up after 30 seconds.
 */
package com.zalrizo.util.sharedmemory;

import com.zalrizo.util.ForkUtilities;

import java.nio.ByteBuffer;

import org.junit.Assert;

public class NativeIPC_speedtest {
	private static final int messageSize = 150;
	private static final int messageCount = 20 * 1000 * 1000;
	private static final boolean debugEnabled = false;

	private static final int timeoutSeconds = 30;

    public static void test() throws Exception {
    	long t = System.currentTimeMillis();

        System.out.println("Test started");

        Process pr1 = ForkUtilities.fork("server");
        // Gives the server a second to create the reader before the client opens the writer.
        Thread.sleep(1000);
        Process pr2 = ForkUtilities.fork("client");
        int code1 = pr1.waitFor();
        int code2 = pr2.waitFor();

        System.out.format("Test done. Took %,d ms%n", (System.currentTimeMillis() - t));

        Assert.assertEquals(0, code1);
        Assert.assertEquals(0, code2);
    }

	private static void runServer() {
		System.out.println("Server: Start");

		try {
			long handle = NativeIPCReader.createNativeIPCReader("52334->52335", (int) (1e6));
			long t0 = System.currentTimeMillis();
			long t = t0;
			long sum = 0;
			long numRequestsSum = 0;
			long numMessagesReceived = 0;
			NativeIPCReader.createJavaBufferForReceivedNativeMessage(handle);
			while (true) {
				// A length of 0 counts as nothing received; exactly 150 bytes counts as one
				// message; any other length exits with code 1, which fails the test's assertion.
				int msgSize = NativeIPCReader.getNextMessageLength(handle, messageSize, 1000);

				if (msgSize == 150) {
					sum += msgSize;
					numRequestsSum++;
					numMessagesReceived++;
				}
				else if (msgSize != 0) {
					System.err.println("Server: unexpected number of bytes read...");
					System.exit(1);
				}

				final long tt = System.currentTimeMillis();
				// The counters cover about one second, so sum/1e6 reads as MB/s: 1,000,000
				// messages give 150,000,000 bytes, printed as 150.00 MB/s and 1.2000 Gbps.
				if (tt - t > 1000) {
					t = tt;
					if (debugEnabled) {
						System.out.printf("Sever: Received chunks: %,d \tBandwidth is ~%.2f MB/s or ~%.4f Gbps\n", numRequestsSum, (float)sum / 1e6, ((float)sum / 1e9) * 8);
					}
					else {
						System.out.printf("Sever: Received chunks: %,d \tBandwidth is ~%.2f MB/s or ~%.4f Gbps\n", numRequestsSum, (float)sum / 1e6, ((float)sum / 1e9) * 8);
					}

					numRequestsSum = sum = 0;

					// The 30-second limit is checked only here, so it fires on the first report
					// past it.
					if (tt - t0 > timeoutSeconds * 1000) {
						System.err.println("Server: TIME IS OUT");
						System.exit(1);
					}
				}
				if (numMessagesReceived >= messageCount) {
					System.out.println("Server: Got all messages");
					NativeIPCReader.destroyNativeIPCReader(handle);
					break;
				}
			}

		} 
		finally {
			System.out.println("Sever: Done");
		}
	}

	private static void runClient() {
		System.out.println("Client: Start");

		try {
			ByteBuffer b = ByteBuffer.allocateDirect(messageSize);
			long handle = NativeIPCWriter.createNativeIPCWriter("52334->52335", b);

			byte[] message = new byte[messageSize];
			for (int i = 0; i < messageSize; i++) {
				message[i] = (byte)(i % 100);
			}
			for (int i = 0; i < messageCount; i++) {
				// Refills the buffer from position 0 and flips it, leaving 150 readable bytes for
				// each send.
				b.clear();
				b.put(message, 0, message.length);
				b.flip();
				long sent = NativeIPCWriter.sendMessage(handle, message.length, 1000);
				// Any result other than 150 ends the send loop.
				if (sent != message.length) {
					System.err.printf("Client: Could not send a message... %d, %d\n", sent, (int)sent);
					break;
				}
				if (debugEnabled) {
					System.out.println("Client: sent");
				}
			}

			NativeIPCWriter.destroyNativeIPCWriter(handle);

		} 
		finally {
			System.out.println("Client: Done");
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			test();
		}
		else if ("client".equals(args[0])) {
			runClient();
		}
		else if ("server".equals(args[0])) {
			runServer();
		}
	}
}
