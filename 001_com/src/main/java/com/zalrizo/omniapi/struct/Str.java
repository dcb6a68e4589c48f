/*
 * Fixed-width text field: put truncates or pads with 0x20 bytes, and get strips trailing bytes at
 * or below 0x20.
 */
package com.zalrizo.omniapi.struct;

import java.nio.ByteBuffer;

public class Str extends Field {
    private final int length;

    public Str(int length) {
        this.length = length;
    }

    @Override
    public int size() {
        return length;
    }

    public String get(ByteBuffer buf) {
        byte[] bytes = new byte[size()];
        int offset = offset(buf);

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buf.get(offset + i);
        }

        int len = bytes.length;

        // Trims trailing spaces, control bytes and zero padding, so "AB  " in a 4-byte field reads
        // as "AB".
        while (len > 0 && (bytes[len - 1] & 0xFF) <= 0x20) {
            --len;
        }

        return new String(bytes, 0, len);
    }

    public void put(ByteBuffer buf, String str) {
        // Uses the platform default charset, and only the first size() bytes are written.
        byte[] bytes = str.getBytes();
        int len = Math.min(size(), bytes.length);
        int offset = offset(buf);

        for (int i = 0; i < len; i++) {
            buf.put(offset + i, bytes[i]);
        }

        for (int i = len; i < size(); i++) {
            buf.put(offset + i, (byte) 0x20);
        }
    }

    /**
     * Returns one raw byte without trimming, with the index checked against the field width.
     */
    public byte getByteAt(ByteBuffer buf, int i) {
        if (i < 0 || i >= size()) {
            throw new IndexOutOfBoundsException("index: " + i + "; limit: " + size());
        }

        return buf.get(offset(buf) + i);
    }
}
