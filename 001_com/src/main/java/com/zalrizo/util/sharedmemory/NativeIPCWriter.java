/*
 * Native calls for the sending end of a named channel; sendMessage gets only a size, so messages
 * are staged in the ByteBuffer passed at creation.
 */
package com.zalrizo.util.sharedmemory;

import java.nio.ByteBuffer;

class NativeIPCWriter {
	static {
		new NativeIPC();
	}

	static native long createNativeIPCWriter(String name, ByteBuffer messageBuffer);
	static native void destroyNativeIPCWriter(long nativeWriterHandle);
	static native int sendMessage(long nativeWriterHandle, int msgSize, int millisecondsPerTry);
}
