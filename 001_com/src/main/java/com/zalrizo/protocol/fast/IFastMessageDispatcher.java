package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;

/**
 * Interface of encoder. Allows to encode {@link IFastMessage} and
 * writes data to output stream
 *
 */
public interface IFastMessageDispatcher {

    /**
     * Writes the given byte ranges.
     */
    public void write(
        byte[] header1, int hdrOffset1, int hdrLength1,
        byte[] header2, int hdrOffset2, int hdrLength2
    ) throws IOException, FastSessionResetException;

    public void open();

    public void close();

    public boolean isOpen();

    /**
     * Statistics methods follow the same start, reset and stop pattern as the session's decoder
     * statistics.
     */
    public void startStatsMesurement();

    public void resetStatsMeasurement();

    public void stopStatsMeasurement();

    public void reportState(
        final StringBuilder builder,
        final String indentation,
        final boolean detailed
    );
}
