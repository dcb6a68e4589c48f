package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IProtocol;
import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;

/**
 * Defines a client session that can read and write FAST protocol
 * messages over existing socket connection
 */
public interface IFastSession extends IProtocol {

    /**
     * Writes two byte ranges in order, each given by an offset and a length.
     */
    public void write(
        byte[] header1, int hdrOffset1, int hdrLength1,
        byte[] header2, int hdrOffset2, int hdrLength2
    ) throws IOException, FastSessionResetException;

    /**
     * Listener for the session's received messages and events; FastSession.initialize sets a
     * non-null one.
     */
    public IFastListener getListener();

    public void setListener(final IFastListener listener);

    /**
     * {@inheritDoc}
     */
    public boolean isOpen();

    /**
     * {@inheritDoc}
     */
    public void close() throws Exception;
}
