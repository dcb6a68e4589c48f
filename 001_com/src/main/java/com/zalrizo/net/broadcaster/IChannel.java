/*
 * Sink that a Message frame is written into; writes may throw BufferOverflowException or
 * IOException.
 */
package com.zalrizo.net.broadcaster;

public interface IChannel {
    int writeInt(int value) throws java.nio.BufferOverflowException, java.io.IOException;

    int write(byte[] data, int offset, int length) throws java.nio.BufferOverflowException,
            java.io.IOException;

    void close();
}
