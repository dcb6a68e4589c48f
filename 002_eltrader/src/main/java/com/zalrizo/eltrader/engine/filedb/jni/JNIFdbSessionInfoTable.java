/*
 * Persists a session's counters as tag/value pairs in a native table: the last reset timestamp,
 * the inbound and outbound sequence numbers with their times, a uniform message id, and the last
 * connection message id for each of five id ranges. Each public write or read fills the shared
 * tags/values scratch arrays through addField, starting at index 0, then hands the count and both
 * arrays to one native write or read call. Reads return values at the same index as the tag that
 * asked for them. Every public method is synchronized because of those shared arrays, and all of
 * them use the handle that JNIFdbTable.open stored in nativeHandle_.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.IELTFdbSessionInfoTable;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTableConfig;
import com.zalrizo.util.mutabletypes.MutableLong;

public class JNIFdbSessionInfoTable extends JNIFdbTable implements IELTFdbSessionInfoTable {

  /**
   * Capacity of the scratch arrays; the largest fill below is four fields, in
   * writeSeqNumAndMessageIds.
   */
  private static final int MAX_FIELDS = 32;

  /**
   * Keys of the fields in the native table; each value is carried as a long whatever its Java
   * type.
   */
  private static final int TAG_LAST_RESET_TIMESTAMP = 1;
  private static final int TAG_UNIFORM_MSG_ID = 2;
  private static final int TAG_IN_MSG_SEQ_NUM = 3;
  private static final int TAG_IN_MSG_SEQ_NUM_TIME = 4;
  private static final int TAG_OUT_MSG_SEQ_NUM = 5;
  private static final int TAG_OUT_MSG_SEQ_NUM_TIME = 6;
  /**
   * Tags 7 to 11 each hold the last connection message id for one id range, chosen by getMsgIdTag.
   */
  private static final int TAG_MSG_ID_RANGE_3 = 7;
  private static final int TAG_MSG_ID_RANGE_2 = 8;
  private static final int TAG_MSG_ID_RANGE_1 = 9;
  private static final int TAG_MSG_ID_RANGE_0 = 10;
  private static final int TAG_MSG_ID_RANGE_4 = 11;


  /**
   * Scratch buffers are reused by every call, so each method that fills or reads them is
   * synchronized for the whole call.
   */
  private int[] tags = new int[MAX_FIELDS];
  /**
   * On a read the native call writes each result into values at the index of its tag.
   */
  private long[] values = new long[MAX_FIELDS];


  /**
   * Writes one field at index 0, so count is 1.
   */
  synchronized public void writeLastResetTimestamp(long lastResetTimestamp) throws ELTFdbException {
    int count = addField(0, TAG_LAST_RESET_TIMESTAMP, lastResetTimestamp);

    writeFields(count, tags, values);
  }

  synchronized public void writeInMsgSeqNum(int sessionInfoMsgSeqNum, long sessionInfoMsgSeqNumTime)
      throws ELTFdbException {
    // The int sequence number is widened to long, and its time goes out in the same native call.
    int count = addField(0, TAG_IN_MSG_SEQ_NUM, sessionInfoMsgSeqNum);
    count = addField(count, TAG_IN_MSG_SEQ_NUM_TIME, sessionInfoMsgSeqNumTime);

    writeFields(count, tags, values);
  }

  synchronized public void writeInMsgSeqNumAndUniformId(int sessionInfoMsgSeqNum, long sessionInfoMsgSeqNumTime, int sessionInfoUniformMsgId)
      throws ELTFdbException {
    int count = addField(0, TAG_IN_MSG_SEQ_NUM, sessionInfoMsgSeqNum);
    count = addField(count, TAG_IN_MSG_SEQ_NUM_TIME, sessionInfoMsgSeqNumTime);
    // The uniform id is added as a third field, making count 3.
    count = addField(count, TAG_UNIFORM_MSG_ID, sessionInfoUniformMsgId);

    writeFields(count, tags, values);
  }

  synchronized public void writeOutMsgSeqNum(int sessionInfoMsgSeqNum, long sessionInfoMsgSeqNumTime)
      throws ELTFdbException {
    int count = addField(0, TAG_OUT_MSG_SEQ_NUM, sessionInfoMsgSeqNum);
    count = addField(count, TAG_OUT_MSG_SEQ_NUM_TIME, sessionInfoMsgSeqNumTime);

    writeFields(count, tags, values);
  }

  synchronized public void writeOutMsgSeqNumAndUniformId(int sessionInfoMsgSeqNum, long sessionInfoMsgSeqNumTime, int sessionInfoUniformMsgId)
      throws ELTFdbException {
    int count = addField(0, TAG_OUT_MSG_SEQ_NUM, sessionInfoMsgSeqNum);
    count = addField(count, TAG_OUT_MSG_SEQ_NUM_TIME, sessionInfoMsgSeqNumTime);
    count = addField(count, TAG_UNIFORM_MSG_ID, sessionInfoUniformMsgId);

    writeFields(count, tags, values);
  }

  /**
   * isOutgoing picks the out or in tag pair, so an outgoing call with msgSeqNum 10 sends tags [5,
   * 6, 2, range tag] with count 4.
   */
  synchronized public void writeSeqNumAndMessageIds(int msgSeqNum, long msgSeqNumTime, int uniformMsgId, int connMsgId, boolean isOutgoing)
      throws ELTFdbException {
    int count;
    if (isOutgoing) {
      count = addField(0, TAG_OUT_MSG_SEQ_NUM, msgSeqNum);
      count = addField(count, TAG_OUT_MSG_SEQ_NUM_TIME, msgSeqNumTime);
    } else {
      count = addField(0, TAG_IN_MSG_SEQ_NUM, msgSeqNum);
      count = addField(count, TAG_IN_MSG_SEQ_NUM_TIME, msgSeqNumTime);
    }
    count = addField(count, TAG_UNIFORM_MSG_ID, uniformMsgId);
    // getMsgIdTag throws IllegalArgumentException for an id in no known range, and this happens
    // before writeFields, so nothing is written.
    count = addField(count, getMsgIdTag(connMsgId), connMsgId);

    writeFields(count, tags, values);
  }


  synchronized public void writeLastMessageId(int sessionInfoConnMsgId) throws ELTFdbException {
    // The tag depends on the id's range, so ids from different ranges are kept under separate
    // tags.
    int count = addField(0, getMsgIdTag(sessionInfoConnMsgId), sessionInfoConnMsgId);

    writeFields(count, tags, values);
  }


  synchronized public long readLastResetTimestamp() throws ELTFdbException {
    // The 0 only fills the value slot; readFields replaces it with the stored value.
    int count = addField(0, TAG_LAST_RESET_TIMESTAMP, 0);

    readFields(count, tags, values);

    return values[0];
  }

  /**
   * values[0] is the sequence number and values[1] its time; a null holder means the time is read
   * but discarded.
   */
  synchronized public int readInSeqNum(MutableLong sessionInfoMsgSeqNumTime) throws ELTFdbException {
    int count = addField(0, TAG_IN_MSG_SEQ_NUM, 0);
    count = addField(count, TAG_IN_MSG_SEQ_NUM_TIME, 0);

    readFields(count, tags, values);

    if (sessionInfoMsgSeqNumTime != null) {
      sessionInfoMsgSeqNumTime.setValue(values[1]);
    }

    // The stored long is cast to int, keeping only its low 32 bits.
    return (int) values[0];
  }

  synchronized public int readOutSeqNum(MutableLong sessionInfoMsgSeqNumTime) throws ELTFdbException {
    int count = addField(0, TAG_OUT_MSG_SEQ_NUM, 0);
    count = addField(count, TAG_OUT_MSG_SEQ_NUM_TIME, 0);

    readFields(count, tags, values);

    if (sessionInfoMsgSeqNumTime != null) {
      sessionInfoMsgSeqNumTime.setValue(values[1]);
    }

    return (int) values[0];
  }

  synchronized public int readUniformMessageId() throws ELTFdbException {
    int count = addField(0, TAG_UNIFORM_MSG_ID, 0);

    readFields(count, tags, values);

    return (int) values[0];
  }

  /**
   * The argument chooses which range tag to read, and it is returned when that tag reads back as
   * 0.
   */
  synchronized public int readLastMessageId(int connMsgIdOutOfBorders) throws ELTFdbException {
    int connMsgId;

    int tag = getMsgIdTag(connMsgIdOutOfBorders);

    int count = addField(0, tag, 0);

    readFields(count, tags, values);

    connMsgId = (int) values[0];
    // Zero means nothing has been stored for this range.
    if (connMsgId == 0) {
      connMsgId = connMsgIdOutOfBorders;
    }

    return connMsgId;
  }

  /**
   * Reads every tag the config lists, using its own tags array but the shared values array, and
   * returns true only if every value is 0.
   */
  synchronized public boolean isEmpty() throws ELTFdbException {
    int[] tags = getConfig().getSessionInfoTableTags();

    readFieldsNative(nativeHandle_, tags.length, tags, values);

    for (int i = 0; i < tags.length; i++) {
      if (values[i] != 0) {
        return false;
      }
    }

    return true;
  }


  /**
   * Called by JNIFdbTable.open; the returned long becomes nativeHandle_.
   */
  synchronized protected long initialize(IELTFdbTableConfig config, int create) throws ELTFdbException {
    return initializeNative(config, create);
  }

  synchronized protected void uninitialize(long handle) throws ELTFdbException {
    uninitializeNative(handle);
  }

  synchronized protected void drop(long handle) throws ELTFdbException {
    dropNative(handle);
  }


  /**
   * Not synchronized itself, but only called from synchronized methods. Returns the next free
   * index, so addField(0, ...) returns 1.
   */
  private int addField(int index, int tag, long value) {
    tags[index] = tag;
    values[index] = value;
    return ++index;
  }

  /**
   * The parameters shadow the fields; every caller passes the fields themselves.
   */
  synchronized private void writeFields(int count, int[] tags, long[] values)
      throws ELTFdbException {
    writeFieldsNative(nativeHandle_, count, tags, values);
  }

  synchronized private void readFields(int count, int[] tags, long[] values)
      throws ELTFdbException {
    readFieldsNative(nativeHandle_, count, tags, values);
  }


  /**
   * ELTEngineUtil.getMinMessageId reduces the id to the first id of its range, and each of the
   * five range starts maps to its own tag.
   */
  private static int getMsgIdTag(int connMsgId) {
    int minConnMsgId = ELTEngineUtil.getMinMessageId(connMsgId);

    switch (minConnMsgId) {
      case ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID:
        return TAG_MSG_ID_RANGE_1;
      case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID:
        return TAG_MSG_ID_RANGE_2;
      case ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID:
        return TAG_MSG_ID_RANGE_3;
      case ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID:
        return TAG_MSG_ID_RANGE_4;
      case ELTEngineDefs.INITIAL_APP_MESSAGE_TO_COUNTER_PARTY_ID: {
        return TAG_MSG_ID_RANGE_0;
      }
      default:
        throw new IllegalArgumentException("Connection message is out of range: " + connMsgId);
    }
  }


  /**
   * These are implemented in the native library that the base class loads in its static
   * initializer.
   */
  private native long initializeNative(IELTFdbTableConfig config, int create) throws ELTFdbException;

  private native void uninitializeNative(long handle) throws ELTFdbException;

  private native void dropNative(long handle) throws ELTFdbException;

  private native void writeFieldsNative(long handle, int count, int[] tags, long[] values)
      throws ELTFdbException;

  private native void readFieldsNative(long handle, int count, int[] tags, long[] values)
      throws ELTFdbException;
}
