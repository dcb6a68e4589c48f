/*
 * Splits an incoming byte stream into messages, each prefixed by a 2-byte unsigned length, and
 * hands each message to an IMessageListener. Outgoing buffers are framed the same way. Connect and
 * close events pass straight through to the listener.
 */
package com.zalrizo.messages;

import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.util.GlobalSystem;

import java.nio.ByteBuffer;

public class MessageProcessor implements IPCChannelListener {
    private final IMessageListener listener;

    public MessageProcessor(IMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Consumes every complete frame and leaves a partial one with position at its prefix, so the
     * caller keeps those bytes for the next call. For bytes 00 03 61 62 63, messageLen is 3, and
     * the listener sees position just after the prefix and limit at start+5.
     */
    public void processData(IPCChannel channel, ByteBuffer buffer) {
        while (buffer.remaining() >= 2) {
            int start = buffer.position();
            int messageLen = buffer.getShort() & 0xFFFF;
            if (buffer.remaining() < messageLen) {
                buffer.position(start);
                return;
            }
            int oldLimit = buffer.limit();
            buffer.limit(start + 2 + messageLen);
            listener.onMessage(channel, buffer);
            // set position to next message start
            buffer.position(start + 2 + messageLen);
            // restore limit
            buffer.limit(oldLimit);
        }
    }

    @Override
    public void onData(IPCChannel channel, ByteBuffer buffer) {
        processData(channel, buffer);
    }

    @Override
    public void onClosed(IPCChannel channel) {
        listener.onClosed(channel);
    }

    @Override
    public void onConnected(IPCChannel channel) {
        listener.onConnected(channel);
    }

    /**
     * Over 65535 bytes is logged and not sent, since the 2-byte prefix cannot hold its
     * length.
     */
    public static boolean send(ByteBuffer outputBuffer, IPCChannel channel) {
        // The largest allowed size is 65535; casting that to short gives -1, whose 16 bits read
        // back as 65535 after the receiver's & 0xFFFF.
        if (outputBuffer.remaining() > Short.MAX_VALUE * 2 + 1) {
            GlobalSystem.getLogFacility().error().write(
                    new IllegalStateException("Sending too much data!"));
            return false;
        }
        return channel.writeShort((short) outputBuffer.remaining()) && channel.write(outputBuffer);
    }

}
