/*
 * Persists and reads back per-session state of a file-based DB table: the last reset timestamp,
 * the inbound and outbound sequence numbers with their storage times, the uniform message id and
 * the last message id. Writers come in single-value forms and combined forms that store several
 * values in one call. Readers return the matching values.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.mutabletypes.MutableLong;

/**
 * Represents a file based DB session info table
 */
public interface IELTFdbSessionInfoTable extends IELTFdbTable {

	public abstract void writeLastResetTimestamp(long lastResetTimestamp) throws ELTFdbException;

	public abstract void writeInMsgSeqNum(int inMsgSeqNum, long timeOfStorage) throws ELTFdbException;

    public abstract void writeInMsgSeqNumAndUniformId(int inMsgSeqNum, long timeOfStorage, int uniformMessageId) throws ELTFdbException;

    public abstract void writeOutMsgSeqNum(int outMsgSeqNum, long timeOfStorage) throws ELTFdbException;

    public abstract void writeOutMsgSeqNumAndUniformId(int outMsgSeqNum, long timeOfStorage, int uniformMessageId) throws ELTFdbException;

    /**
     * Stores the inbound sequence number, its storage time, the uniform message id and the
     * outbound sequence number in one call.
     */
    public abstract void writeSeqNumAndMessageIds(int inMsgSeqNum, long timeOfStorage, int uniformMessageId, int outMsgSeqNum, boolean allowAlternativeAccountWrite) throws ELTFdbException;

    public abstract void writeLastMessageId(int lastMessageId) throws ELTFdbException;

	public abstract long readLastResetTimestamp() throws ELTFdbException;

	/**
	 * Returns the stored inbound sequence number; a second value is delivered through the
	 * MutableLong out-parameter lastMessageTime.
	 */
	public abstract int readInSeqNum(MutableLong lastMessageTime) throws ELTFdbException;

    public abstract int readOutSeqNum(MutableLong lastMessageTime) throws ELTFdbException;

    public abstract int readUniformMessageId() throws ELTFdbException;

    public abstract int readLastMessageId(int i) throws ELTFdbException;
}
