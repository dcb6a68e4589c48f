/*
 * Wraps a non-blocking socket as a selection-key handler with fixed 10000-byte read and write
 * buffers. Writes only fill writeBuffer_ and turn on write interest. The selector thread calls
 * handle, which reads bytes, decodes complete messages to the listener, flushes the write buffer
 * and drops write interest once the buffer is empty.
 */
package com.zalrizo.net.broadcaster;

import java.nio.channels.SelectionKey;

class MessageChannel implements IChannel, ISelectionKeyHandler {
    private final IMessageListener listener;

    final protected java.nio.ByteBuffer readBuffer_;

    final protected java.nio.ByteBuffer writeBuffer_;

    final protected java.nio.channels.SocketChannel channel_;

    final protected java.nio.channels.Selector selector_;

    MessageChannel(java.nio.channels.SocketChannel chan, java.nio.channels.Selector selector,
            IMessageListener listener) {
        this.listener = listener;

        // A frame that does not fit the write buffer's free space makes put throw
        // BufferOverflowException, which Message.write turns into false.
        writeBuffer_ = java.nio.ByteBuffer.allocate(10000);
        readBuffer_ = java.nio.ByteBuffer.allocate(10000);

        channel_ = chan;
        selector_ = selector;
        try {
            // Attaches itself so that processSelectionKey finds this handler on the key.
            channel_.register(selector_, java.nio.channels.SelectionKey.OP_READ, this);
        } catch (java.nio.channels.ClosedChannelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registering an already registered channel updates its key's interest set; doing so only when
     * the buffer is empty turns on OP_WRITE once per batch of queued bytes.
     */
    public int writeInt(int x) throws java.nio.BufferOverflowException, java.io.IOException {
        // setup for write
        if (writeBuffer_.position() == 0)
            channel_.register(selector_, java.nio.channels.SelectionKey.OP_READ
                    | java.nio.channels.SelectionKey.OP_WRITE).attach(this);
        writeBuffer_.putInt(x);

        return 4;
    }

    public int write(byte[] data, int offset, int length)
            throws java.nio.BufferOverflowException, java.io.IOException {
        // setup for write
        if (writeBuffer_.position() == 0)
            channel_.register(selector_, java.nio.channels.SelectionKey.OP_READ
                    | java.nio.channels.SelectionKey.OP_WRITE).attach(this);
        writeBuffer_.put(data, offset, length);

        return length;
    }

    /**
     * Closing the socket cancels its key; the listener is told afterward, which for Broadcaster
     * removes the channel from the client list.
     */
    public void close() {
        try {
            channel_.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        listener.onClosed(this);
    }

    /**
     * Returns false at end-of-stream: a read past it returns -1, not an exception.
     */
    boolean readToBuffer() throws java.io.IOException {
        return channel_.read(readBuffer_) >= 0;
    }

    void writeFromBuffer() throws java.io.IOException {
        writeBuffer_.flip();
        channel_.write(writeBuffer_);
        // Compact keeps any bytes the single write did not send for the next write.
        writeBuffer_.compact();
    }

    void publishReadMessages() {
        // Flip exposes the bytes read so far; Message.read consumes whole frames, and compact
        // moves a trailing partial frame to the start for the next read.
        readBuffer_.flip();
        StringBuffer strBuf = new StringBuffer();
        while (true) {
            Message s = Message.read(readBuffer_, strBuf);
            if (s == null)
                break;
            listener.onMessage(s);
        }
        readBuffer_.compact();
    }

    public void handle(SelectionKey selKey) throws java.io.IOException {
        if (selKey.isReadable()) {
            // A closed peer ends the channel as processSelectionKey does, but as the expected
            // disconnect it is, without a stack trace.
            if (!readToBuffer()) {
                selKey.cancel();
                close();
                return;
            }
            try {
                publishReadMessages();
            } catch (IllegalStateException e) {
                // Rethrown as IOException so that processSelectionKey cancels the key and closes
                // this channel.
                throw new java.io.IOException(e.getMessage());
            }
        }
        if (selKey.isWritable()) {
            // Once the buffer drains, OP_WRITE is dropped so that select does not keep reporting
            // an always-writable socket.
            writeFromBuffer();
            // setup for read
            if (writeBuffer_.position() == 0)
                selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_WRITE);
        }
    }
}
