package com.zalrizo.ipc.channels;

import java.nio.ByteBuffer;

/**
 * Two-way byte channel; the write methods report failure through their return value instead of
 * throwing.
 */
public interface IPCChannel {
    /**
     * Identifier of this channel; no uniqueness rule is set here.
     */
    int getId();

    /**
     * Check if channel is connected.
     *
     * @return true if connected false otherwise.
     */
    boolean isConnected();

    /**
     * Write a byte.
     * @param value a byte value to send to other side.
     * @return true if operation succeed, false otherwise.
     */
    boolean write(byte value);

    /**
     * Write a short.
     * @param value a short value to send to other side.
     * @return true if operation succeed, false otherwise.
     */
    boolean writeShort(short value);

    /**
     * Write an int.
     * @param value an int value to send to other side.
     * @return true if operation succeed, false otherwise.
     */
    boolean writeInt(int value);

    /**
     * Write a long.
     * @param value a long value to send to other side.
     * @return true if operation succeed, false otherwise.
     */
    boolean writeLong(long value);

    /**
     * Write a byte array.
     * @param buffer buffer to write
     * @return true if operation succeed, false otherwise.
     */
    boolean write(byte [] buffer);

    /**
     * Write a byte buffer.
     * @param buffer buffer to write
     * @return true if operation succeed, false otherwise.
     */
    boolean write(ByteBuffer buffer);

    /** Flushes the writes across channel.*/
    void flush();

    /**
     * Closes the channel.
     */
    void close();

    /**
     *  Returns listener set to this channel.
     * */
    IPCChannelListener getListener();

    /**
     * Set the listener to be used by the channel.
     * @param listener to use.
     */
    void setListener(IPCChannelListener listener);

}
