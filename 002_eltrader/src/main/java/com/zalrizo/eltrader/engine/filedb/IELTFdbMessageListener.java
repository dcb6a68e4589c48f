/*
 * Receives message batches for one connection; its int result is one of the two command constants
 * declared here.
 */
package com.zalrizo.eltrader.engine.filedb;

public interface IELTFdbMessageListener {
    public static final int CMD_CONTINUE = 0;
    public static final int CMD_STOP = 1;

    public int onGetMessages(int connectionId, long[] messageIds, byte[][] wireMessages, byte[][] nonMetadataFields);
}
