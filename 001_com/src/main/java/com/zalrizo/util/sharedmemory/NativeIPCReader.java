/*
 * Native calls for the receiving end of a named channel, addressed by a long handle; the static
 * block makes NativeIPC load its library first.
 */
package com.zalrizo.util.sharedmemory;

import java.nio.ByteBuffer;

class NativeIPCReader {
	static {

		new NativeIPC();
	}

	static native long createNativeIPCReader(String name, int memorySize);
	static native long destroyNativeIPCReader(long nativeReaderHandle);
	static native ByteBuffer createJavaBufferForReceivedNativeMessage(long nativeReaderHandle);
	static native int getNextMessageLength(long nativeReaderHandle, int maxMessageSizeBytes, int millisecondsPerTry);
}
