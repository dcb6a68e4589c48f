/*
 * Stores and queries messages in a native file database table reached through JNI, and keeps a
 * Java-side map from field names to the positional ids the native layer uses. initialize builds
 * the string and numeric field-id maps from the table config and then opens the native table. It
 * wraps the native handle in a reference-counted NativeHandle, which uninitialize and
 * releaseNativeHandle free once the count reaches zero. Writes split the message type into a
 * char-or-string pair and pass everything to native writeMessage overloads. Most reads build an
 * ELTFdbMessageTableFilter, get a native iterator through getMessages, drain it into a listener,
 * walker or map, and close the iterator in a finally block.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.filedb.ELTFdbCumulativeMessageListener;
import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.ELTFdbIndexedFieldsWalker;
import com.zalrizo.eltrader.engine.filedb.ELTFdbIntsListener;
import com.zalrizo.eltrader.engine.filedb.ELTFdbMessageData;
import com.zalrizo.eltrader.engine.filedb.ELTFdbMessageTableFilter;
import com.zalrizo.eltrader.engine.filedb.ELTFdbMessageTableWalker;
import com.zalrizo.eltrader.engine.filedb.ELTFdbMessagesData;
import com.zalrizo.eltrader.engine.filedb.IELTFdbMessageListener;
import com.zalrizo.eltrader.engine.filedb.IELTFdbMessageTable;
import com.zalrizo.eltrader.engine.filedb.IELTFdbMessageTableIterator;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTableConfig;
import com.zalrizo.eltrader.message.fieldgroup.ELTIndexedLogFacilityHelper;
import com.zalrizo.eltrader.util.ELTUtilityFunctions;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntHashSet;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.mutabletypes.MutableLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class JNIFdbMessageTable
		extends JNIFdbTable
		implements IELTFdbMessageTable {

	/**
	 * ClOrdID and ExecID are always placed first in the string field index, so after initialize
	 * their ids are 0 and 1; clOrdIdFieldId and execIdFieldId cache those lookups for queries and
	 * the indexed-fields walker.
	 */
	private static final String clOrdIdFieldName = "ClOrdID";
	private static final String execIdFieldName = "ExecID";
	private static final String[] defaultStringFieldNames = new String[] { clOrdIdFieldName, execIdFieldName };
	/**
	 * MsgType is indexed after the configured string names and two skipped ids; see
	 * buildStringFieldIndex.
	 */
	private static final String[] msgTypeFieldNames = new String[] { "MsgType" };
	/**
	 * These metadata names are appended after the configured numeric names, so their ids shift
	 * with the number of configured fields.
	 */
	private static final String[] metadataNumericFieldNames = new String[] { "ConnectionUniformMessageId",
			"MsgSeqNum", "PrevSeqNum", "ConnectionMessageId", "Timestamp", "PossDupFlag", "IsOutOfSequence" };
	/**
	 * putFieldIndex rejects names longer than this, and its error message shows only the first 255
	 * characters of the name.
	 */
	private static final int maxFieldNameLength = 255;

	/**
	 * Writes a message described only by metadata, four string fields and value arrays, with no
	 * wire bytes.
	 */
	public synchronized void writeMessage(int connectionUniformMessageId, int msgSeqNum, int prevSeqNum,
																				int connectionMessageId, long timestamp,
																				String msgType, boolean isPossDupFlag, boolean isOutOfSequence,
																				String stringField1, String stringField2, String stringField3, String stringField4,
																				String[] stringFieldValues, double[] doubleFieldValues)
			throws ELTFdbException {
		// A one-character type whose code is at most 127 goes to native code as a char with a null
		// string. Anything else, including null, empty, multi-character or a single non-ASCII
		// character, goes as char 0 plus the original string. Example: "D" becomes ('D', null),
		// "AE" becomes (0, "AE"), null becomes (0, null).
		char msgTypeChar = 0;
		String nonCharMsgType = null;
		if ((msgType != null) && (msgType.length() == 1)) {
			msgTypeChar = msgType.charAt(0);
			if (msgTypeChar > 127) {
				msgTypeChar = 0;
				nonCharMsgType = msgType;
			}
		} else {
			nonCharMsgType = msgType;
		}
		writeMessage(nativeHandle_, connectionUniformMessageId, msgSeqNum, prevSeqNum, connectionMessageId,
				timestamp, msgTypeChar, nonCharMsgType, isPossDupFlag, isOutOfSequence, stringField1, stringField2,
				stringField3, stringField4, stringFieldValues, doubleFieldValues);
	}

	public synchronized void writeMessage(int connectionUniformMessageId, int msgSeqNum, int prevSeqNum,
																				int connectionMessageId, long timestamp,
																				String msgType, boolean isPossDupFlag, boolean isOutOfSequence,
																				String stringField1, String stringField2,
																				byte[] wireMsgHeader, int wireMsgHeaderOffset,
																				int wireMsgHeaderSize, byte[] wireMsgBody,
																				int wireMsgBodyOffset, int wireMsgBodySize,
																				byte[] nonMetadataFields, int nonMetadataFieldsOffset,
																				int nonMetadataFieldsSize, String[] stringFieldValues,
																				int[] intFieldValues, long[] longFieldValues,
																				double[] doubleFieldValues)
			throws ELTFdbException {
		// Negative sizes are rejected before any native call; header, body and non-metadata bytes
		// are each passed as an array, offset and size triple.
		if (wireMsgHeaderSize < 0) {
			throw new IllegalArgumentException("wireMsgHeaderSize must be non-negative");
		}
		if (wireMsgBodySize < 0) {
			throw new IllegalArgumentException("wireMsgBodySize must be non-negative");
		}
		if (nonMetadataFieldsSize < 0) {
			throw new IllegalArgumentException("nonMetadataFieldsSize must be non-negative");
		}
		// Same msgType split as the metadata-only overload.
		char msgTypeChar = 0;
		String nonCharMsgType = null;
		if ((msgType != null) && (msgType.length() == 1)) {
			msgTypeChar = msgType.charAt(0);
			if (msgTypeChar > 127) {
				msgTypeChar = 0;
				nonCharMsgType = msgType;
			}
		} else {
			nonCharMsgType = msgType;
		}
		writeMessage(nativeHandle_, connectionUniformMessageId, msgSeqNum, prevSeqNum, connectionMessageId,
				timestamp, msgTypeChar,
				nonCharMsgType, isPossDupFlag, isOutOfSequence, stringField1, stringField2, wireMsgHeader,wireMsgHeaderOffset,wireMsgHeaderSize, wireMsgBody,wireMsgBodyOffset,wireMsgBodySize, nonMetadataFields,nonMetadataFieldsOffset,nonMetadataFieldsSize, stringFieldValues, intFieldValues,
				longFieldValues, doubleFieldValues);
	}

	/**
	 * Passes a raw wire message slice straight to native code, with no Java-side msgType split.
	 */
	public void writeMessage(byte[] wireMessage, int offset, int length)
			throws ELTFdbException {

		writeMessage(nativeHandle_, wireMessage, offset, length);
	}


	/**
	 * A zero startingTime or endingTime leaves that bound unset on the filter, so 0 means
	 * unbounded on that side rather than time zero; the sequence-number range is always applied.
	 */
	public synchronized ELTFdbMessagesData readMessages(long startingTime, long endingTime, int beginSeqNum, int endSeqNum)
			throws ELTFdbException {

		// The listener gathers every record the iterator yields into one ELTFdbMessagesData.
		ELTFdbCumulativeMessageListener listener = new ELTFdbCumulativeMessageListener();
		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		if (startingTime != 0) {
			filter.setStartingTime(startingTime);
		}
		if (endingTime != 0) {
			filter.setEndingTime(endingTime);
		}
		filter.setSeqNumRange(beginSeqNum, endSeqNum);
		IELTFdbMessageTableIterator messages = getMessages(filter);
		// close runs in finally so the native iterator is released even if reading throws.
		try {
			listener.readFromIterator(messages);
		} finally {
			messages.close();
		}
		return listener.getData();
	}

  /**
   * Same as the four-argument form but without a sequence-number range.
   */
  public synchronized ELTFdbMessagesData readMessages(long startingTime, long endingTime)
			throws ELTFdbException {
    ELTFdbCumulativeMessageListener listener = new ELTFdbCumulativeMessageListener();
    ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
    if (startingTime != 0) {
      filter.setStartingTime(startingTime);
    }
    if (endingTime != 0) {
      filter.setEndingTime(endingTime);
    }
    IELTFdbMessageTableIterator messages = getMessages(filter);
    try {
      listener.readFromIterator(messages);
    } finally {
      messages.close();
    }
    return listener.getData();
  }

  /**
   * Selects by message id range instead of by time.
   */
  public synchronized ELTFdbMessagesData readMessages(int beginMessageId, int endMessageId)
      throws ELTFdbException {
    ELTFdbCumulativeMessageListener listener = new ELTFdbCumulativeMessageListener();
    ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
    filter.setMessageIdRange(beginMessageId, endMessageId);
    IELTFdbMessageTableIterator messages = getMessages(filter);
    try {
      listener.readFromIterator(messages);
    } finally {
      messages.close();
    }
    return listener.getData();
  }

  /**
   * Delegates to the listener form, then returns what the cumulative listener gathered.
   */
  public synchronized ELTFdbMessagesData readMessages(int[] messageIds)
			throws ELTFdbException {
		ELTFdbCumulativeMessageListener listener = new ELTFdbCumulativeMessageListener();
		readMessages(messageIds, listener);

		return listener.getData();
	}

	public synchronized void readMessages(int[] messageIds, IELTFdbMessageListener listener)
			throws ELTFdbException {

		// The count passed is the full array length; a null array throws NullPointerException here
		// before native code runs.
		readMessages(nativeHandle_, messageIds, messageIds.length, listener);
	}

	/**
	 * Returns the ids of messages carrying exactly seqNum; with excludePossDup only those whose
	 * PossDup flag is false are kept.
	 */
	public synchronized int[] getMessageIds(int seqNum, boolean excludePossDup)
			throws ELTFdbException {
		ELTFdbIntsListener listener = new ELTFdbIntsListener();
		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		filter.setSeqNumRange(seqNum, seqNum);
		if (excludePossDup) {
			filter.setIsPossDupFlag(false);
		}
		IELTFdbMessageTableIterator messages = getMessages(filter);
		try {
			listener.readFromIterator(messages);
		}
		finally {
			messages.close();
		}
		return listener.getData();
	}

	public synchronized int getLastMessageId(int seqNum)
			throws ELTFdbException {

		return getLastMessageId(nativeHandle_, seqNum);
	}

	/**
	 * Not supported by this table.
	 * @param origConnName
	 * @return 0
	 * @throws ELTFdbException
	 */
	public synchronized int getLastSentAppMessageId(String origConnName )
			throws ELTFdbException {

		return 0;
	}

	@Override
	public synchronized int getLastGoodMsgSeqNum(long timestamp,
																							 MutableLong timestampOut)
			throws ELTFdbException {

		return getLastGoodMsgSeqNum(nativeHandle_, timestamp, timestampOut);
	}


	@Override
	public synchronized int getFirstPendingMsgSeqNum(long startingTime)
			throws ELTFdbException {

		// Index 0 asks native code for the first pending sequence number; getLastPendingMsgSeqNum
		// passes 1 for the last.
		return getPendingMsgSeqNum(nativeHandle_, startingTime, 0);
	}

	@Override
	public synchronized int getLastPendingMsgSeqNum(long startingTime)
			throws ELTFdbException {

		return getPendingMsgSeqNum(nativeHandle_, startingTime, 1);
	}

	@Override
  public synchronized int getLastUniformMessageId()
			throws ELTFdbException {

		return getLastUniformMessageId(nativeHandle_);
	}

  @Override
	public final synchronized ELTIndexedLogFacilityHelper getHelper() {
    return helper_;
  }

  public synchronized ELTFdbMessagesData getMessageByExecId(String execId)
			throws ELTFdbException {
		return queryByStringField(execId, execIdFieldId);
	}

	public synchronized ELTFdbMessagesData getMessageByClOrdId(String clOrdId)
			throws ELTFdbException {
		return queryByStringField(clOrdId, clOrdIdFieldId);
	}

	/**
	 * Stops early when processRecord returns false. validateError runs after the iterator is
	 * closed, and only if iteration did not throw.
	 */
	public synchronized void walkThrough(ELTFdbMessageTableWalker walker)
			throws ELTFdbException {
		IELTFdbMessageTableIterator messages = getMessages();
		try {
			while (messages.next()) {
				if (!walker.processRecord(this, messages.getTimestamp(),
																	messages.getWireMessage(), messages.getNonMetadataFields())) {
					break;
				}
			}
		} finally {
			messages.close();
		}
		walker.validateError();
	}

  @Override
  public synchronized void walkThrough(ELTFdbIndexedFieldsWalker walker)
			throws ELTFdbException {
		IELTFdbMessageTableIterator messages = getMessages();
		try {
      // Passes the cached ClOrdID and ExecID field ids so the walker can read those indexed string
      // fields.
      walker.readFromIterator(messages, clOrdIdFieldId, execIdFieldId);
		} finally {
			messages.close();
		}
		walker.validateError();
	}

	/**
	 * Unlike getPendingMessages, this also drops PossDup messages; startingTime is set even when
	 * 0, unlike readMessages. The caller owns the returned iterator and must close it.
	 */
	public synchronized JNIFdbMessageTableIterator getMessagesToResend(long startingTime, int beginSeqNum, int endSeqNum)
			throws ELTFdbException {
		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		filter.setStartingTime(startingTime);
		filter.setSeqNumRange(beginSeqNum, endSeqNum);
		filter.setIsPossDupFlag(false);
		return getMessages(filter);
	}

	public synchronized JNIFdbMessageTableIterator getPendingMessages(long startingTime, int beginSeqNum, int endSeqNum)
			throws ELTFdbException {
		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		filter.setStartingTime(startingTime);
		filter.setSeqNumRange(beginSeqNum, endSeqNum);
		return getMessages(filter);
	}

  /**
   * Matches the paired start and end id arrays and excludes message types "0" and "1"; the caller
   * must close the iterator.
   */
  public synchronized JNIFdbMessageTableIterator getMessages(int[] startMessageIds, int[] endMessageIds)
      throws ELTFdbException {
    ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
    filter.setStartMessageIds(startMessageIds);
    filter.setEndMessageIds(endMessageIds);
    filter.setExcludeMsgTypes(new String[]{"0"/*-Heartbeat*/, "1"/*-TestRequest*/});
    return getMessages(filter);
  }

	/**
	 * Each iterator obtained here wraps a native iterator handle and holds this table; it must be
	 * closed, as every method in this class does in finally.
	 */
	public synchronized JNIFdbMessageTableIterator getMessages(ELTFdbMessageTableFilter filter)
			throws ELTFdbException {

		long iteratorHandle = getMessages(nativeHandle_, filter);
		return new JNIFdbMessageTableIterator(iteratorHandle, this);
	}

	public synchronized JNIFdbMessageTableIterator getMessages()
			throws ELTFdbException {

		// defaultFilter is one static instance shared by all tables and sets no conditions, so
		// modifying it would change every whole-table scan.
		return getMessages(defaultFilter);
	}

	/**
	 * Returns -1 for names not in the index. It is not synchronized and reads the map built by
	 * initialize.
	 */
	public int getStringFieldId(String fieldName) {
		Integer fieldId = stringFieldIds_.get(fieldName);
		return (fieldId == null) ? -1 : fieldId.intValue();
	}

	public int getNumericFieldId(String fieldName) {
		Integer fieldId = numericFieldIds_.get(fieldName);
		return (fieldId == null) ? -1 : fieldId.intValue();
	}

	public synchronized void close()
			throws ELTFdbException {
		// A zero handle means no native table is open, so only the inherited close runs.
		if (nativeHandle_ != 0) {
			closeNative(nativeHandle_);
		}
		super.close();
	}

	/**
	 * The field indexes are built before initializeNative, so a null, too long or duplicate name
	 * throws before any native resource is created. The returned value is the handle wrapped in
	 * nativeHandleRef_ with a count of 1.
	 */
	protected synchronized long initialize(IELTFdbTableConfig config, int nativeOption)
			throws ELTFdbException {

		buildStringFieldIndex(config.getStringFieldsNames());
		buildNumericFieldIndex(config.getNumericFieldsNames());
		clOrdIdFieldId = getStringFieldId(clOrdIdFieldName);
		execIdFieldId = getStringFieldId(execIdFieldName);

		nativeHandleRef_ = new NativeHandle(initializeNative(config, nativeOption));
		return nativeHandleRef_.value();
	}

	protected synchronized void uninitialize(long handle)
			throws ELTFdbException {

		// Ignores a handle that is not the current one. After releasing the creator's reference,
		// the field is replaced by a zero-valued handle so the old value cannot match again.
		// References taken through getNativeHandle keep the native table alive until they are
		// released.
		if (handle == nativeHandleRef_.value()) {
			releaseNativeHandle(nativeHandleRef_);
			nativeHandleRef_ = new NativeHandle(0);
		}
	}

	protected synchronized void drop(long handle)
			throws ELTFdbException {

		// Passes the handle straight to native drop without touching the reference count.
		dropNative(handle);
	}

	/**
	 * Empty filter used by getMessages() to iterate the whole table.
	 */
	private static final ELTFdbMessageTableFilter defaultFilter = new ELTFdbMessageTableFilter();

	/**
	 * Pairs a native handle with a count of holders; the constructor starts the count at 1 for the
	 * creator.
	 */
	protected static class NativeHandle {

		private NativeHandle(long handle) {
			handle_ = handle;
			refCount_ = 1;
		}

		public long value() { return handle_; }

		private long handle_;
		private int refCount_;
	}

	/**
	 * Each call must be matched by one releaseNativeHandle, or the native table is never
	 * uninitialized.
	 */
	protected synchronized NativeHandle getNativeHandle() {
		nativeHandleRef_.refCount_++;
		return nativeHandleRef_;
	}

	protected synchronized void releaseNativeHandle(NativeHandle handle)
			throws ELTFdbException {

		handle.refCount_--;
		// Only the step to exactly zero frees the native table; further releases push the count
		// below zero and free nothing.
		if (handle.refCount_ == 0) {
			uninitializeNative(handle.value());
		}
	}

	/**
	 * Ids are positions: ClOrdID 0, ExecID 1, configured names from 2, then two ids skipped, then
	 * MsgType. Example: configured {"Account", "Symbol"} gives Account 2 and Symbol 3; the counter
	 * reaches 4, jumps to 6, and MsgType gets 6. The map is cleared first, and if putFieldIndex
	 * throws, entries added before the failure stay.
	 */
	private void buildStringFieldIndex(String[] configuredNames) {
		stringFieldIds_.clear();
		int fieldIndex = 0;
		for (int n = 0; n < defaultStringFieldNames.length; n++) {
			putFieldIndex(stringFieldIds_, defaultStringFieldNames[n], fieldIndex);
			fieldIndex += 1;
		}
		if (configuredNames != null) {
			for (int n = 0; n < configuredNames.length; n++) {
				putFieldIndex(stringFieldIds_, configuredNames[n], fieldIndex);
				fieldIndex += 1;
			}
		}
		// These two ids are never given a name.
		fieldIndex += 2;
		for (int n = 0; n < msgTypeFieldNames.length; n++) {
			putFieldIndex(stringFieldIds_, msgTypeFieldNames[n], fieldIndex);
			fieldIndex += 1;
		}
	}

	/**
	 * Configured names take ids from 0, then the seven metadata names follow. Example: configured
	 * {"Px", "Qty"} gives Px 0, Qty 1, and ConnectionUniformMessageId 2 up to IsOutOfSequence 8.
	 * With null configured names the metadata ids start at 0.
	 */
	private void buildNumericFieldIndex(String[] configuredNames) {
		numericFieldIds_.clear();
		int fieldIndex = 0;
		if (configuredNames != null) {
			for (int n = 0; n < configuredNames.length; n++) {
				putFieldIndex(numericFieldIds_, configuredNames[n], fieldIndex);
				fieldIndex += 1;
			}
		}
		for (int n = 0; n < metadataNumericFieldNames.length; n++) {
			putFieldIndex(numericFieldIds_, metadataNumericFieldNames[n], fieldIndex);
			fieldIndex += 1;
		}
	}

	/**
	 * A configured name equal to a built-in name such as ClOrdID, MsgType or Timestamp counts as a
	 * duplicate, because built-in and configured names share one map.
	 */
	private static void putFieldIndex(Map<String, Integer> fieldIds, String fieldName, int fieldId) {
		if (fieldName == null) {
			throw new NullPointerException("Configured field name must not be null");
		} else if (fieldName.length() > maxFieldNameLength) {
			throw new IllegalArgumentException(
					"Configured field name '" + fieldName.substring(0, maxFieldNameLength)
							+ "...' is too long (limit is " + maxFieldNameLength + ")");
		} else if (fieldIds.containsKey(fieldName)) {
			throw new IllegalArgumentException("Duplicate configured field name: " + fieldName);
		} else {
			fieldIds.put(fieldName, new Integer(fieldId));
		}
	}

	/**
	 * Maps a string field name to its id; getStringFieldId returns -1 when the name is absent.
	 */
	private HashMap<String, Integer> stringFieldIds_ = new HashMap<String, Integer>();

	private HashMap<String, Integer> numericFieldIds_ = new HashMap<String, Integer>();

	// Reference-counted native handle; the raw handle value lives in the inherited nativeHandle_
	private NativeHandle nativeHandleRef_;

	private int clOrdIdFieldId;

	private int execIdFieldId;
    /**
     * Returned by getHelper; created once per table and never replaced.
     */
    protected final ELTIndexedLogFacilityHelper helper_ = new ELTIndexedLogFacilityHelper();

	/**
	 * Matches rows whose string field fieldId equals value, and gathers all matches into one
	 * result.
	 */
	private synchronized ELTFdbMessagesData queryByStringField(String value, int fieldId)
			throws ELTFdbException {
		ELTFdbCumulativeMessageListener listener = new ELTFdbCumulativeMessageListener();
		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
    filter.setStringFieldFilter(fieldId, new String[]{value});
		IELTFdbMessageTableIterator messages = getMessages(filter);
		try {
			listener.readFromIterator(messages);
		} finally {
      messages.close();
    }
		return listener.getData();
	}

	/**
	 * Returns a native iterator handle for JNIFdbMessageTableIterator to wrap.
	 */
	private native long getMessages(long nativeHandle,
																	ELTFdbMessageTableFilter filter);

	private native long initializeNative(IELTFdbTableConfig config, int nativeOption)
			throws ELTFdbException;

	private native void uninitializeNative(long handle)
			throws ELTFdbException;

	private native void dropNative(long handle)
			throws ELTFdbException;

	private native void closeNative(long handle)
			throws ELTFdbException;

	private native void writeMessage(long nativeHandle,
																	 int connectionUniformMessageId, int msgSeqNum, int prevSeqNum,
																	 int connectionMessageId, long timestamp,
																	 char msgType, String nonCharMsgType, boolean isPossDupFlag,
																	 boolean isOutOfSequence, String stringField1, String stringField2,
																	 String stringField3, String stringField4,
																	 String[] stringFieldValues, double[] doubleFieldValues)
			throws ELTFdbException;

	private native void writeMessage(long nativeHandle,
																	 int connectionUniformMessageId, int msgSeqNum, int prevSeqNum,
																	 int connectionMessageId, long timestamp,
																	 char msgType, String nonCharMsgType, boolean isPossDupFlag,
																	 boolean isOutOfSequence, String stringField1, String stringField2,
																	 byte[] wireMsgHeader,int wireMsgHeaderOffset, int wireMsgHeaderSize,
																	 byte[] wireMsgBody,int wireMsgBodyOffset, int wireMsgBodySize,
																	 byte[] nonMetadataFields, int nonMetadataFieldsOffset,int nonMetadataFieldsSize,
																	 String[] stringFieldValues,
																	 int[] intFieldValues, long[] longFieldValues, double[] doubleFieldValues)
			throws ELTFdbException;

	private native void writeMessage(long nativeHandle, byte[] wireMessage, int offset, int length)
			throws ELTFdbException;

	private native void readMessages(long nativeHandle,
																	 int[] messageIds, int messageCount,
																	 IELTFdbMessageListener listener)
			throws ELTFdbException;

	private native int getLastMessageId(long nativeHandle, int seqNum)
			throws ELTFdbException;

	private native int getLastGoodMsgSeqNum(long nativeHandle, long timestamp,
																					MutableLong timestampOut)
			throws ELTFdbException;

	/**
	 * pendingIndex selects the first (0) or last (1) pending sequence number.
	 */
	private native int getPendingMsgSeqNum(long nativeHandle, long startingTime,
																				 int pendingIndex)
			throws ELTFdbException;

	private native int getLastUniformMessageId(long nativeHandle)
			throws ELTFdbException;

  /**
   * Scans the whole table and keeps the largest sequence-number value for each connection key.
   * Both field names are resolved from tag numbers and must be indexed; otherwise
   * IllegalStateException is thrown before any scan.
   */
  @Override
  public Map<String, Integer> getLastRoutedMessageIdPerConnectionMap() throws ELTFdbException {
    Map<String, Integer> ret = new HashMap<String, Integer>();

		final String connectionFieldName = ELTUtilityFunctions.getFieldByTag(16578);
		final String seqNumFieldName = ELTUtilityFunctions.getFieldByTag(16579);

		final int keyFieldId = getStringFieldId(connectionFieldName);
		if ( keyFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field " + connectionFieldName);
		}

		final int valueFieldId = getNumericFieldId(seqNumFieldName);
		if ( valueFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field " + seqNumFieldName);
		}

		final IELTFdbMessageTableIterator messages = getMessages();

		try {
			ObjectToIntHashMap<String> results = new ObjectToIntHashMap<String>();
			while ( messages.next() ) {
				String key = messages.getStringField(keyFieldId);
				// The double is truncated to int, and a NaN value becomes 0.
				int seqNum = (int)messages.getNumericFieldAsDouble(valueFieldId);
				// The code treats Integer.MIN_VALUE from get as no entry yet. Example: rows (A,5),
				// (A,3), (B,7) yield A=5 and B=7.
				int maxSeqNum = results.get(key);
				if ( maxSeqNum == Integer.MIN_VALUE ) {
					results.put(key, seqNum);
				} else {
					if ( maxSeqNum < seqNum ) {
						results.put(key, seqNum);
					}
				}
			}

			// Copies the results into a plain HashMap with boxed values before the iterator is
			// closed.
			for (ObjectToIntHashMap.Entry<String> stringEntry : results.entrySet()) {
				ret.put(stringEntry.getKey(), stringEntry.getValue());
			}
		} finally {
			messages.close();
		}
		return ret;
	}

	/**
	 * Same maximum-per-key scan, keyed by the order manager numeric field truncated to int.
	 */
	@Override
	public IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId() throws ELTFdbException {
		final String orderManagerFieldName = ELTUtilityFunctions.getFieldByTag(16570);

		final int orderManagerFieldId = getNumericFieldId(orderManagerFieldName);
		if ( orderManagerFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field " + orderManagerFieldName);
		}

		final String seqNumFieldName = ELTUtilityFunctions.getFieldByTag(16579);

		final int seqNumFieldId = getNumericFieldId(seqNumFieldName);
		if ( seqNumFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field " + seqNumFieldName);
		}

		final IELTFdbMessageTableIterator messages = getMessages();

		try {
			IntToIntHashMap result = new IntToIntHashMap();
			while ( messages.next() ) {
				int orderManagerId = (int)messages.getNumericFieldAsDouble(orderManagerFieldId);
				int seqNum = (int)messages.getNumericFieldAsDouble(seqNumFieldId);
				int current = result.get(orderManagerId);
				// Integer.MIN_VALUE again marks an absent key.
				if ( current == Integer.MIN_VALUE ||
						current < seqNum ) {
					result.put(orderManagerId, seqNum);
				}
			}
			return result;
		} finally {
			messages.close();
		}
	}

	/**
	 * Counts messages per HFOrdTrnId for one order manager and adds the counts onto those already
	 * in resultMap rather than replacing them.
	 */
	@Override
	public void populateMessageCountPerOrderMap(LongToIntHashMap resultMap,
	                                            int orderManagerId,
	                                            int maxUniformMessageId)
			throws ELTFdbException {

		final int hfOrdTrnIdFieldId = getNumericFieldId("HFOrdTrnId");
		if ( hfOrdTrnIdFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field HFOrdTrnId");
		}

		final int orderManagerIdFieldId = getNumericFieldId("OrderManagerID");
		if ( orderManagerIdFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field OrderManagerID");
		}

		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		filter.setNumericFieldFilter(orderManagerIdFieldId, orderManagerId, orderManagerId);

		IELTFdbMessageTableIterator messages = getMessages(filter);
		try {
			while ( messages.next() ) {
				int uniformMessageId = messages.getUniformMessageId();
				int prevSeqNum = messages.getPrevSeqNum();
				int seqNum = messages.getMsgSeqNum();
				// A message with a positive seqNum and a negative prevSeqNum is not counted and
				// does not stop the loop.
				if ( seqNum > 0 && prevSeqNum < 0 ) {
					//skip messages whose previous seq no is negative
					continue;
				}
				// The loop stops at the first message whose uniform id exceeds
				// maxUniformMessageId, so later messages are not examined. The count covers every
				// message up to the cutoff only when the iterator yields uniform ids in ascending
				// order.
				if ( uniformMessageId <= maxUniformMessageId ) {
					long hfOrdTrnId = (long)messages.getNumericFieldAsDouble(hfOrdTrnIdFieldId);
					int current = resultMap.get(hfOrdTrnId);
					// Example: HFOrdTrnId 42 absent becomes 1; already at 2 becomes 3.
					if ( current == Integer.MIN_VALUE ) {
						resultMap.put(hfOrdTrnId, 1);
					} else  {
						resultMap.put(hfOrdTrnId, current + 1);
					}
				} else {
					break;
				}
			}
		} finally {
			messages.close();
		}
	}

	/**
	 * Maps each ClOrdID to its HFOrdTrnId across the whole table, skipping transaction ids already
	 * in processedTransactionIds. When a ClOrdID appears more than once, the last qualifying row
	 * in iteration order wins.
	 */
	@Override
	public void populateClOrdIDtoTransactionIdMap(ILongCollection processedTransactionIds,
	                                              ObjectToLongHashMap<String> resultMap) throws ELTFdbException {
		final int hfOrdTrnIdFieldId = getNumericFieldId("HFOrdTrnId");
		if ( hfOrdTrnIdFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field HFOrdTrnId");
		}

		final int clOrdIdFieldId = getStringFieldId("ClOrdID");
		if ( clOrdIdFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field ClOrdID");
		}

		IELTFdbMessageTableIterator messages = getMessages();
		try {
			while ( messages.next() ) {
				final String clOrdId = messages.getStringField(clOrdIdFieldId);
				if ( clOrdId == null ) {
					continue;
				}
				final double transactionIdDouble = messages.getNumericFieldAsDouble(hfOrdTrnIdFieldId);
				final long transactionId = (long)transactionIdDouble;
				// A NaN value means the row has no transaction id. The cast above yields 0 for
				// NaN, but that value is discarded here.
				if ( Double.isNaN(transactionIdDouble) || processedTransactionIds.contains(transactionId) ) {
					continue;
				}
				resultMap.put(clOrdId, transactionId);
			}
		} finally {
			messages.close();
		}
	}

	/**
	 * Walks messages whose range field lies between 0 and maxValue in backward order and collects
	 * those of type "3" or "j". Other types add their sequence-number field to seqNums. The loop
	 * stops at the first "3" or "j" whose connection message id is already in seqNums.
	 */
	@Nonnull
	@Override
	public ELTFdbMessageData[] getNonProcessedSystemRejectMessages(int maxValue) throws ELTFdbException {
		final String seqNumFieldName = ELTUtilityFunctions.getFieldByTag(16579);

		final int seqNumFieldId = getNumericFieldId(seqNumFieldName);
		if ( seqNumFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field " + seqNumFieldName);
		}

		final String rangeFieldName = ELTUtilityFunctions.getFieldByTag(16589);

		final int rangeFieldId = getNumericFieldId(rangeFieldName);
		if ( rangeFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field " + rangeFieldName);
		}

		ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		filter.setNumericFieldFilter(rangeFieldId, 0, maxValue);
		filter.setIterateBackward(true);
		final IELTFdbMessageTableIterator messages = getMessages(filter);

		IntHashSet seqNums = new IntHashSet();
		List<ELTFdbMessageData> resultList = new ArrayList<ELTFdbMessageData>();
		try {
			while ( messages.next() ) {
				String msgType = messages.getMsgType();
				if ( "3".equals(msgType) || "j".equals(msgType)) {
					// Example in backward order: a non-matching row with sequence field 10 adds
					// 10, a "3" with connection id 12 is collected, and a "j" with connection id
					// 10 ends the loop, so only the "3" is returned.
					if ( seqNums.contains(messages.getConnectionMsgId()) ) {
						break;
					}
					byte[] wireMessage = messages.getWireMessage();
					byte[] nonMetadataFields = messages.getNonMetadataFields();
					long timestamp = messages.getTimestamp();
					resultList.add(new ELTFdbMessageData(timestamp, wireMessage, nonMetadataFields));
				} else {
					double seqNumAsDouble = messages.getNumericFieldAsDouble(seqNumFieldId);
					if ( !Double.isNaN(seqNumAsDouble) ) {
						seqNums.add((int)seqNumAsDouble);
					}
				}
			}
		} finally {
			messages.close();
		}
		// Reversing the list turns the backward collection order into forward order.
		final int resultLength = resultList.size();
		ELTFdbMessageData[] result = new ELTFdbMessageData[resultLength];
		for ( int i = 0; i < resultLength; i++ ) {
			result[i] = resultList.get(resultLength - 1 - i);
		}
		return result;
	}

	/**
	 * Selects messages whose TgtID equals the cleaning flag. The search is limited to one order
	 * manager when orderManagerId is non-negative; a negative id skips that filter.
	 */
	@Override
	public ELTFdbMessageData[] getCleanedOrderIdMessages(int orderManagerId) throws ELTFdbException {
		final int tgtIdFieldId = getNumericFieldId("TgtID");
		if ( tgtIdFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field TgtID");
		}

		final int orderManagerIdFieldId = getNumericFieldId("OrderManagerID");
		if ( orderManagerIdFieldId < 0 ) {
			throw new IllegalStateException("Cannot execute query because filedb does not have required index of the field OrderManagerID");
		}

		final ELTFdbMessageTableFilter filter = new ELTFdbMessageTableFilter();
		if ( orderManagerId >= 0 ) {
			filter.setNumericFieldFilter(orderManagerIdFieldId, orderManagerId, orderManagerId);
		}
		filter.setNumericFieldFilter(tgtIdFieldId, ELTEngineDefs.HIFREQ_CLEANING_MESSAGES_FLAG, ELTEngineDefs.HIFREQ_CLEANING_MESSAGES_FLAG);
		final IELTFdbMessageTableIterator messages = getMessages(filter);

		List<ELTFdbMessageData> resultList = new ArrayList<ELTFdbMessageData>();
		try {
			while ( messages.next() ) {
				byte[] wireMessage = messages.getWireMessage();
        byte[] nonMetadataFields = messages.getNonMetadataFields();
        long timestamp = messages.getTimestamp();
				resultList.add(new ELTFdbMessageData(timestamp, wireMessage, nonMetadataFields));
			}
		} finally {
			messages.close();
		}
		// This filter does not set backward iteration, so the array holds the messages in the
		// reverse of the iterator's order.
		final int resultLength = resultList.size();
		ELTFdbMessageData[] result = new ELTFdbMessageData[resultLength];
		for ( int i = 0; i < resultLength; i++ ) {
			result[i] = resultList.get(resultLength - 1 - i);
		}
		return result;
	}

}
