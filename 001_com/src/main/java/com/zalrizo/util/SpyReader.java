/*
 * Wraps a Reader and appends every character delivered through read to a caller-owned
 * StringBuffer, so the buffer holds a transcript of what was consumed. Mark, reset and close go
 * straight to the wrapped reader. The transcript is cleared only by resetSpyBuffer.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.Reader;

public class SpyReader extends Reader
{
    protected Reader observed_;
    protected StringBuffer read_;

    public SpyReader(Reader observed, StringBuffer spyBuffer)
    {
        setObserved(observed);
        setSpyBuffer(spyBuffer);
    }

    /**
     * The third argument is used as a count, as the Reader contract defines: the request is length
     * characters.
     */
    public int read(char[] cbuf, int offset, int length) throws IOException
    {
        // Uses a fresh temporary array on each call. Only the count actually read is copied, first
        // into the transcript and then into cbuf at offset.
        char[] buf = new char[length];

        int read = observed_.read(buf, 0, length);

        // nothing to copy at end of stream
        if (read > 0)
        {
            read_.append(buf, 0, read);

            System.arraycopy(buf, 0, cbuf, offset, read);
        }

        return read;
    }

    public boolean ready() throws IOException
    {
        // Always reports not ready, whatever the wrapped reader's state.
        return false;
    }

    public boolean markSupported()
    {
        return observed_.markSupported();
    }

    public void mark(int readAheadLimit) throws IOException
    {
        observed_.mark(readAheadLimit);
    }

    /**
     * Characters re-read after a reset are appended to the transcript a second time.
     */
    public void reset() throws IOException
    {
        observed_.reset();
    }

    public void close() throws IOException
    {
        observed_.close();
    }

    public void setObserved(Reader theObserved)
    {
        observed_ = theObserved;
    }

    public Reader getObserved()
    {
        return observed_;
    }

    public void resetSpyBuffer()
    {
        read_.setLength(0);
    }

    public void setSpyBuffer(StringBuffer spuBuffer)
    {
        read_ = spuBuffer;
    }

    public StringBuffer getSpyBuffer()
    {
        return read_;
    }
}
