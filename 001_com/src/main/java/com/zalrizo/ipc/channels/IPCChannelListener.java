package com.zalrizo.ipc.channels;

import java.nio.ByteBuffer;

/**
 * Receives connection, data and close events for a channel; source is the channel that raised the
 * event.
 */
public interface IPCChannelListener {

    /**
     * Called when the connection is established.
     * @param source source channel on which event occurred.
     */
    void onConnected(IPCChannel source);

    /**
     * Called when some data is received.
     * @param source source channel on which event occurred.
     * @param buffer buffer containing data.
     */
    void onData(IPCChannel source, ByteBuffer buffer);

    /**
     * Called when channel losts the connection.
     * @param source source channel on which event occurred.
     */
    void onClosed(IPCChannel source);
}
