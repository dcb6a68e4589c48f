/*
 * Buffers reads from a wrapped stream in a byte array, serving single bytes, array reads and skips
 * from the window between pos and count, and refilling from the wrapped stream once that window is
 * empty. Mark and reset keep the bytes from markpos onward in the buffer, which fill shifts or
 * grows up to marklimit. No method is synchronized. After construction the volatile buffer
 * reference is replaced only by compare-and-set, so once close clears it, any later call that goes
 * through getBuffer throws "Stream closed". pos, count, markpos and marklimit are plain fields
 * shared by every read path.
 */
package com.zalrizo.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * <code>UnsynchronizedBufferedInputStream</code> is inspired by the implementation of {@link java.io.BufferedInputStream}.
 * It uses {@link AtomicReferenceFieldUpdater} for updating the internal buffer instead of synchronized methods.
 *
 */
public class UnsynchronizedBufferedInputStream extends FilterInputStream {
    private static int DEFAULT_BUFFER_SIZE = 8192;
    
    protected volatile byte buf[];
    /**
     * The updater works on the field by name, so "buf" must match the volatile field declared
     * above.
     */
    private static final AtomicReferenceFieldUpdater<UnsynchronizedBufferedInputStream, byte[]>
        BUF_UPDATER = AtomicReferenceFieldUpdater.newUpdater(UnsynchronizedBufferedInputStream.class, byte[].class, "buf");
    
    protected int count;
    protected int pos;
    protected int markpos = -1;
    protected int marklimit;
    
    private InputStream getInputStream() throws IOException {
        InputStream in = this.in;
        if(in == null)
            throw new IOException("Stream closed");
        return in;
    }
    
    private byte[] getBuffer() throws IOException {
        byte[] buf = this.buf;
        if (buf == null)
            throw new IOException("Stream closed");
        return buf;
    }
    
    public UnsynchronizedBufferedInputStream( InputStream in ) {
            this(in, DEFAULT_BUFFER_SIZE);
    }
    
    public UnsynchronizedBufferedInputStream( InputStream in, int size ) {
        super(in);
        if(size <= 0)
            throw new IllegalArgumentException("Buffer size <= 0");
        buf = new byte[size];
    }
    
    /**
     * Fills the buffer with more data, taking mark into account.
     * 
     * @throws IOException
     */
    private void fill() throws IOException {
        byte[] buffer = getBuffer();
        // With no mark nothing needs keeping, so the whole buffer is reused from index 0.
        if(markpos < 0)
            pos = 0;
        else if (pos >= buffer.length) {
            // Slides the marked bytes to the front, e.g. length 8, markpos 5, pos 8: three bytes
            // move to 0..2, then pos becomes 3 and markpos becomes 0.
            if (markpos > 0) {
                int sz = pos - markpos;
                System.arraycopy(buffer, markpos, buffer, 0, sz);
                pos = sz;
                markpos = 0;
            } else if (buffer.length >= marklimit) {
                markpos = -1;
                pos = 0;                        // Invalidate mark
            } else {
                // Doubles the buffer, capped at marklimit, e.g. pos 8192 with marklimit 10000
                // gives 10000. A failed compare-and-set means close cleared the buffer meanwhile.
                int nsz = pos * 2;
                if (nsz > marklimit)
                    nsz = marklimit;
                byte nbuf[] = new byte[nsz];
                System.arraycopy(buffer, 0, nbuf, 0, pos);
                if(!BUF_UPDATER.compareAndSet(this, buffer, nbuf)) {
                    throw new IOException("Stream closed");
                }
                buffer = nbuf;
            }
        }
        // Setting count to pos first means end of stream or a zero-byte read leaves the window
        // empty.
        count = pos;
        int n = getInputStream().read(buffer, pos, buffer.length - pos);
        if (n > 0)
            count = n + pos;
    }

    @Override
    public int read() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count)
                return -1;
        }
        return getBuffer()[pos++] & 0xff;
    }
    
    /**
     * Read characters into a portion of an array, reading from the underlying
     * stream at most once if necessary.
     */
    private int readFromBuffer(byte[] b, int off, int len) throws IOException {
        int avail = count - pos;
        if (avail <= 0) {
            // A request at least as large as the buffer, with no mark to keep, reads straight into
            // the caller's array.
            if(len >= getBuffer().length && markpos < 0) {
                return getInputStream().read(b, off, len);
            } else {
                fill();
                avail = count - pos;
                if (avail <= 0)
                    return -1;
            }
        }
        int cnt = (avail < len) ? avail : len;
        System.arraycopy(getBuffer(), pos, b, off, cnt);
        pos += cnt;
        return cnt;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        getBuffer();
        // The OR is negative if any term is, which also catches off + len overflowing.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int n = 0;
        InputStream in;
        for(;;) {
            int nread = readFromBuffer(b, off + n, len - n);
            if (nread <= 0)
                return (n == 0) ? nread : n;
            n += nread;
            if(n >= len)
                return n;
            in = this.in;
            // Once some bytes are delivered, stops when the wrapped stream reports none available
            // instead of calling read again.
            if(in != null && in.available() <= 0)
                return n;
        }
    }

    @Override
    public long skip(long n) throws IOException {
        getBuffer();
        if(n <= 0)
            return 0L;
        long avail = count - pos;


        if (avail <= 0) {
            // Without a mark, skipped bytes need not be buffered, so the skip goes to the wrapped
            // stream.
            if (markpos < 0)
                return getInputStream().skip(n);

            fill();
            avail = count - pos;
            if (avail <= 0)
                return 0;
        }

        long skipped = (avail < n) ? avail : n;
        pos += skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        int n = count - pos;
        int avail = getInputStream().available();
        // Clamps the sum to Integer.MAX_VALUE instead of letting it overflow.
        return (n > (Integer.MAX_VALUE - avail)) ? Integer.MAX_VALUE : (n + avail);
    }

    @Override
    public void mark(int readlimit) {
        this.marklimit = readlimit;
        markpos = pos;
    }

    @Override
    public void reset() throws IOException {
        getBuffer(); // Cause exception if closed
        if(markpos < 0)
            throw new IOException("Resetting to invalid mark");
        pos = markpos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void close() throws IOException {
        byte[] buf;
        // Retries until the buffer is null. If another close wins the race, the loop ends without
        // closing the wrapped stream again.
        while((buf = this.buf) != null) {
            if(BUF_UPDATER.compareAndSet(this, buf, null)) {
                InputStream in = this.in;
                this.in = null;
                if(in != null)
                    in.close();
                return;
            }
        }
    }
}
