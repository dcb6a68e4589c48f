/*
 * Collects written bytes as characters in a StringBuffer, one char per byte.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.OutputStream;

public class StringBufferOutputStream extends OutputStream
{
    protected StringBuffer buffer;

    public StringBufferOutputStream()
    {
        buffer = new StringBuffer();
    }

    public StringBufferOutputStream(int size)
    {
        buffer = new StringBuffer(size);
    }

    public void write(int c) throws IOException
    {
        // Keeps the low 8 bits, so each byte maps to a char from U+0000 to U+00FF and multi-byte
        // encodings are not decoded.
        buffer.append((char) (c & 0xFF));
    }

    public String toString()
    {
        return buffer.toString();
    }
}
