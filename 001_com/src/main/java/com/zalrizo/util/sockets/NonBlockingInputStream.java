/*
 * Wraps a stream whose reads fail with InterruptedIOException, such as a socket stream with a read
 * timeout, turning short timeouts into retries and failing only after a longer idle limit.
 */
package com.zalrizo.util.sockets;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Retries read(...) calls interrupted by a socket timeout until the stream
 * has been idle for at least the configured idle timeout, then fails with an
 * IOException.
 */
public class NonBlockingInputStream extends FilterInputStream {

    private long idleTimeout;

    public NonBlockingInputStream(InputStream wrapped, long timeoutMs) {
        super(wrapped);
        setIdleTimeout(timeoutMs);
    }

    @Override
    public int read() throws IOException {
        // msTimeToWait holds the time the call started, not a duration, so the idle limit covers
        // the whole call. With an idle limit of 5000 and a 1000 ms socket timeout, about five
        // timeouts pass before the IOException.
        long msTimeToWait = idleStartTime();
        while (true) {
            try {
                return in.read();
            } catch (InterruptedIOException ex) {
                checkIdleTimeout(msTimeToWait);
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long msTimeToWait = idleStartTime();
        for (;;) {
            try {
                return in.read(b, off, len);
            } catch (InterruptedIOException ex) {
                checkIdleTimeout(msTimeToWait);
            }
        }
    }

    public final void setIdleTimeout(long timeoutMs) {
        idleTimeout = timeoutMs;
    }

    private final long idleStartTime() {
        // A limit of 0 or less yields a start time of 0, and checkIdleTimeout then never throws,
        // so reads retry without end.
        return (idleTimeout > 0) ? System.currentTimeMillis() : 0;
    }

    private final void checkIdleTimeout(long msTimeToWait) throws IOException {
        if ((idleTimeout > 0)
                && (System.currentTimeMillis() - msTimeToWait) >= idleTimeout) {
            throw new IOException("Connection has been idle >= " + idleTimeout
                    + " msec");
        }
    }

}
