/*
 * Immutable from/to/text triple together with its wire format. write builds one frame and puts it
 * into a channel. read decodes a frame from a buffer and returns null until the whole frame has
 * arrived.
 */
package com.zalrizo.net.broadcaster;

public class Message {
    private final String from;

    private final String to;

    private final String text;

    public Message(String from, String to, String text) {
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public final String getFrom() {
        return this.from;
    }

    public final String getTo() {
        return this.to;
    }

    public final String getText() {
        return this.text;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Message[from=");
        sb.append(from);
        sb.append(",to=");
        sb.append(to);
        sb.append(",text=");
        sb.append(text);
        sb.append("]");
        return sb.toString();
    }

    // Write-support

    boolean write(IChannel chan) {
        int totalLen = from.length() + to.length() + text.length();
        byte buff[] = new byte[totalLen];
        // The frame is built whole and goes to the channel in one write, which either fits or
        // leaves nothing of this message in the channel's buffer.
        java.nio.ByteBuffer frame = java.nio.ByteBuffer.allocate(16 + totalLen);

        try {
            frame.putInt(totalLen);
            int len = from.length();

            for (int i = 0; i < len; ++i)
                buff[i] = (byte) from.charAt(i);
            frame.putInt(len);
            frame.put(buff, 0, len);

            len = to.length();
            for (int i = 0; i < len; ++i)
                buff[i] = (byte) to.charAt(i);
            frame.putInt(len);
            frame.put(buff, 0, len);

            len = text.length();
            for (int i = 0; i < len; ++i)
                buff[i] = (byte) text.charAt(i);
            frame.putInt(len);
            frame.put(buff, 0, len);
            chan.write(frame.array(), 0, frame.position());
        } catch (java.nio.BufferOverflowException e) {
            // An overflow means the channel's buffer had no room for the frame; Broadcaster drops
            // such a client.
            return false;
        } catch (java.io.IOException e) {
            return false;
        }
        return true;
    }

    // Read-support

    static Message read(java.nio.ByteBuffer buffer, StringBuffer strBuff) {
        buffer.mark();

        if (buffer.remaining() < 4)
            return null;

        int totalLen = buffer.getInt();
        if (totalLen < 0) {
            buffer.reset();
            throw new IllegalStateException("Invalid message length: " + totalLen);
        }

        // the body also holds the three length ints
        if (buffer.remaining() < (long) totalLen + 12) {
            // Rewinding to the mark leaves the frame unread, so a later call with more bytes
            // starts again at its prefix; the long cast above stops a totalLen near
            // Integer.MAX_VALUE from wrapping.
            buffer.reset();
            return null;
        }
        if (strBuff == null)
            strBuff = new StringBuffer(totalLen);
        else
            strBuff.ensureCapacity(totalLen);
        String from, to, text;
        // available shrinks by each field's length, so from, to and text together cannot exceed
        // totalLen.
        int available = totalLen;

        int len = readFieldLength(buffer, available);
        available -= len;
        strBuff.setLength(0);
        for (int i = 0; i < len; ++i)
            strBuff.append((char) buffer.get());
        from = strBuff.toString();

        len = readFieldLength(buffer, available);
        available -= len;
        strBuff.setLength(0);
        for (int i = 0; i < len; ++i)
            strBuff.append((char) buffer.get());
        to = strBuff.toString();

        len = readFieldLength(buffer, available);
        strBuff.setLength(0);
        for (int i = 0; i < len; ++i)
            strBuff.append((char) buffer.get());
        text = strBuff.toString();

        return new Message(from, to, text);
    }

    private static int readFieldLength(java.nio.ByteBuffer buffer, int available) {
        int len = buffer.getInt();
        if (len < 0 || len > available)
            throw new IllegalStateException("Invalid field length: " + len);
        return len;
    }
}
