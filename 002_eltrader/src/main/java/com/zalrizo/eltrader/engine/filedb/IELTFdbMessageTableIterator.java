/*
 * Cursor over the records of a message table. next() advances the cursor and returns a boolean,
 * the getters read fields of the current record, and close() ends the cursor.
 */
package com.zalrizo.eltrader.engine.filedb;

public interface IELTFdbMessageTableIterator {

    boolean next() throws ELTFdbException;

    void close() throws ELTFdbException;

    long getTimestamp();

    byte[] getWireMessage();

    byte[] getNonMetadataFields();

    int getConnectionMsgId();

    int getUniformMessageId();

    int getMsgSeqNum();

    int getPrevSeqNum();

    String getMsgType();

    boolean getIsPossDupFlag();

    boolean getIsOutOfSequence();

    String getStringField(int fieldId);

    double getNumericFieldAsDouble(int fieldId);

    long getNumericFieldAsLong(int fieldId);
}
