/*
 * Collects written bytes as characters in a StringBuilder, one char per byte.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.OutputStream;

public class StringBuilderOutputStream extends OutputStream
{
    protected StringBuilder buffer;

    public StringBuilderOutputStream()
    {
        buffer = new StringBuilder();
    }

    public StringBuilderOutputStream(int size)
    {
        buffer = new StringBuilder(size);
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
