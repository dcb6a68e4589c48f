package com.zalrizo.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Equivalent to a regular BufferedInputStream, except that this implementation
 * contains no synch() statements.
 */
public final class NoSynchBufferedInputStream extends BufferedInputStream {

    /**
     * Creates a <code>NoSynchBufferedInputStream</code>
     * and saves its  argument, the input stream
     * <code>in</code>, for later use. An internal
     * buffer array is created and  stored in <code>buf</code>.
     *
     * @param   in   the underlying input stream.
     */
    public NoSynchBufferedInputStream( @Nonnull InputStream in) {
        super(in);
        // Runs after super, so a null stream is reported only when assertions are enabled.
        assert in != null;
    }

    /**
     * Creates a <code>NoSynchBufferedInputStream</code>
     * with the specified buffer size,
     * and saves its  argument, the input stream
     * <code>in</code>, for later use.  An internal
     * buffer array of length  <code>size</code>
     * is created and stored in <code>buf</code>.
     *
     * @param   in     the underlying input stream.
     * @param   size   the buffer size.
     * @exception IllegalArgumentException if size <= 0.
     */
    public NoSynchBufferedInputStream( @Nonnull InputStream in, int size) {
        super(in,size);
        assert in != null;
    }

    /**
     * Check to make sure that underlying input stream has not been
     * nulled out due to close; if not return it;
     */
    private InputStream getInIfOpen() throws IOException {
        // Reads the field into a local so the null check and the use see the same value.
        InputStream input = in;
        if (input == null)
            throw new IOException("Stream closed");
        return input;
    }

    /**
     * Check to make sure that buffer has not been nulled out due to
     * close; if not return it;
     */
    private byte[] getBufIfOpen() throws IOException {
        byte[] buffer = buf;
        if (buffer == null)
            throw new IOException("Stream closed");
        return buffer;
    }

    /**
     * See
     * the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     *
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached.
     * @exception  IOException  if this stream has been closed by
     *             invoking its {@link #close()} method,
     *             or an I/O error occurs.
     * @see        java.io.FilterInputStream#in
     */
    public int read() throws IOException {
        // An empty buffer is refilled once; if the refill brings nothing, end of stream is
        // reported.
        if (pos >= count) {
            fill();
            if (pos >= count)
                return -1;
        }
        // Masks to 0..255 so a byte of 0xFF is not returned as -1, which would look like end of
        // stream.
        return getBufIfOpen()[pos++] & 0xff;
    }

    /**
     * Read bytes into a portion of an array, reading from the underlying
     * stream at most once if necessary.
     */
    private int read1(byte[] b, int off, int len) throws IOException {
        int avail = count - pos;
        if (avail <= 0) {
            /* If the requested length is at least as large as the buffer, and
               if there is no mark/reset activity, do not bother to copy the
               bytes into the local buffer.  In this way buffered streams will
               cascade harmlessly. */
            if (len >= getBufIfOpen().length && markpos < 0) {
                return getInIfOpen().read(b, off, len);
            }
            fill();
            avail = count - pos;
            if (avail <= 0) return -1;
        }
        int cnt = (avail < len) ? avail : len;
        System.arraycopy(getBufIfOpen(), pos, b, off, cnt);
        pos += cnt;
        return cnt;
    }

    /**
     * Reads bytes from this byte-input stream into the specified byte array,
     * starting at the given offset.
     * Fills the byte array with at most length bytes of data.
     *
     * @param      b     destination buffer.
     * @param      off   offset at which to start storing bytes.
     * @param      len   maximum number of bytes to read.
     * @return     the number of bytes read, or <code>-1</code> if the end of
     *             the stream is reached.
     * @exception  IOException  if this stream has been closed by
     *             invoking its {@link #close()} method,
     *             or an I/O error occurs.
     */
    public int read(byte b[], int off, int len) throws IOException {
        getBufIfOpen(); // Check for closed stream
        // One sign test catches a negative off or len, an int overflow of off + len, and a range
        // past the array end.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int n = 0;
        for (;;) {
            int nread = read1(b, off + n, len - n);
            if (nread <= 0)
                return (n == 0) ? nread : n;
            n += nread;
            if (n >= len)
                return n;
            // if not closed but no bytes available, return
            InputStream input = in;
            // Stops rather than risk blocking on the underlying stream once some data has been
            // delivered.
            if (input != null && input.available() <= 0)
                return n;
        }
    }

    /**
     * Refills the buffer from the start with more data read from the
     * underlying stream. Assumes that all buffered data has already been read.
     */
    private void fill() throws IOException {
        byte[] buffer = getBufIfOpen();
        pos = 0;
        // Marks the buffer empty before reading, so a failed or empty read leaves pos equal to
        // count.
        count = pos;
        int n = getInIfOpen().read(buffer, pos, buffer.length - pos);
        if (n > 0)
            count = n + pos;
    }

    /**
     * Tests whether mark is supported.
     * @return <code>false</code>
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Marks are not supported; this method always throws.
     *
     * @param   readlimit   the maximum limit of bytes that can be read before
     *                      the mark position becomes invalid.
     */
    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    /**
     * Repositions this byte-input stream at the mark position,
     * in this case, it throws.
     */
    public void reset() {
        throw new UnsupportedOperationException();
    }


}
