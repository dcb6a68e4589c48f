/*
 * Client-side FAST session that writes a header and a payload to its connection's output stream
 * and then flushes. The constructor picks the writer once from
 * FastClientSessionSpec.isSynchronizedWrite: one holds the stream's monitor around both writes and
 * the flush, the other does not. getIdentifier and hashCode return the same constant for every
 * instance.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IProtocolSpec;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;
import java.io.OutputStream;

public final class FastClientSession extends FastSession {

    protected final IWriter writer_;

    /**
     * The spec must be a FastClientSessionSpec, otherwise the cast throws ClassCastException.
     */
    public FastClientSession(IProtocolSpec spec) {

        super(spec);

        this.writer_ = ( (FastClientSessionSpec)spec).isSynchronizedWrite()
                ? (IWriter)new SynchronizedWriter()
                : (IWriter)new UnsynchronizedWriter();
    }

    public final void write(byte[] headerBuf, int headerOffset, int headerLength,
            byte[] payloadBuf, int payloadOffset, int payloadLength) throws IOException,
            FastSessionResetException {

        writer_.write(
                headerBuf, headerOffset, headerLength,
                payloadBuf, payloadOffset, payloadLength
        );
    }

    /**
     * Every client session reports -1, as there is only one session per client handler.
     */
    public final int getIdentifier() {

        return -1;
    }

    public final int hashCode() {

        return -1;
    }

    /**
     * Locking the output stream keeps a message's header, payload and flush together when other
     * writers lock the same stream object.
     */
    protected final class SynchronizedWriter implements IWriter {
        public final void write(
                byte[] headerBuf, int headerOffset, int headerLength,
                byte[] payloadBuf, int payloadOffset, int payloadLength)
                throws IOException, FastSessionResetException {

            OutputStream out = getStreamBasedConnection().getOutputStream();

            synchronized (out) {
                out.write(headerBuf, headerOffset, headerLength);
                out.write(payloadBuf, payloadOffset, payloadLength);
                out.flush();
            }
        }
    }

    /**
     * Takes no lock, so callers must keep to one writer at a time for header and payload to stay
     * adjacent on the stream.
     */
    protected final class UnsynchronizedWriter implements IWriter {
        public final void write(
                byte[] headerBuf, int headerOffset, int headerLength,
                byte[] payloadBuf, int payloadOffset, int payloadLength)
                throws IOException, FastSessionResetException {

            OutputStream out = getStreamBasedConnection().getOutputStream();

            out.write(headerBuf, headerOffset, headerLength);
            out.write(payloadBuf, payloadOffset, payloadLength);
            out.flush();
        }
    }

    protected static interface IWriter {
        public void write(
                byte[] headerBuf, int headerOffset, int headerLength,
                byte[] payloadBuf, int payloadOffset, int payloadLength)
                throws IOException, FastSessionResetException;
    }
}
