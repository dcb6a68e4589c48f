/*
 * Callback contract for a byte channel's connect and close events and for each framed message it
 * delivers.
 */
package com.zalrizo.messages;

import com.zalrizo.ipc.channels.IPCChannel;

import java.nio.ByteBuffer;

public interface IMessageListener {
    public void onConnected(IPCChannel channel);

    public void onClosed(IPCChannel channel);

    public void onMessage(IPCChannel channel, ByteBuffer buffer);
}
