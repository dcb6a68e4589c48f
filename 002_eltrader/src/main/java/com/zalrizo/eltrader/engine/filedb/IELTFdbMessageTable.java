package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.eltrader.message.fieldgroup.ELTIndexedLogFacilityHelper;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.mutabletypes.MutableLong;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Represents a file based DB message table
 */
public interface IELTFdbMessageTable extends IELTFdbTable {
    /**
     * Stores passed values into table selected
     * 
     * @param connectionMsgId Connection message id of message (to store into table)
     * @param uniformMessageId Uniform message id of message (to store into table)
     * @param msgSeqNum Sequence number of message
     * @param prevSeqNum Previous sequence number of message (the sequence number of previous message in session)
     * @param timeOfStorage Time of storage (when the message is stored into table)
     * @param msgType Message type (tag 35) of message
     * @param isPossDupFlag Flag specifying whether the message is PossDupFlag or not
     * @param isOutOfSequence Flag specifying whether the message is out of sequence
     * @param stringValues The list of additional string values (to store into table)
     * @param numericValues The list of additional numeric values (to store into table)
     * @throws ELTFdbException If an error with underlying storage has occurred
     */
    public abstract void writeMessage(
        int connectionMsgId,
        int uniformMessageId,
        int msgSeqNum,
        int prevSeqNum,
        long timeOfStorage,
        String msgType, 
        boolean isPossDupFlag, 
        boolean isOutOfSequence,
        String clOrdId,
        String execId,
        String orderId,
        String account,
        String[] stringValues,
        double[] numericValues) throws ELTFdbException;

    /**
     * Variant taking raw byte buffers; each buffer is read only from its offset for its length, so
     * one backing array can hold several parts. valueIndices follows the NumericFields encoding: 0
     * for null, positive for a long, negative for a double.
     */
    public abstract void writeMessage(
        int connectionMsgId,
        int uniformMessageId,
        int msgSeqNum,
        int prevSeqNum,
        long timeOfStorage,
        String msgType,
        boolean isPossDupFlag,
        boolean isOutOfSequence,
        String clOrdId,
        String execId,
        byte[] wireMessage,
        int wireMessageOffset,
        int wireMessageLength,
        byte[] nonMetadataFields,
        int nonMetadataOffset,
        int nonMetadataLength,
        byte[] indexData,
        int indexOffset,
        int indexLength,
        String[] stringValues,
        int[] valueIndices,
        long[] longValues,
        double[] doubleValues) throws ELTFdbException;

    /**
     * Reads messages whose storage time and sequence number both fall inside the given bounds.
     */
    ELTFdbMessagesData readMessages(long timeOfStorage1, long timeOfStorage2, int seqNum1, int seqNum2) throws ELTFdbException;

    ELTFdbMessagesData readMessages(long timeOfStorage1, long timeOfStorage2) throws ELTFdbException;

    /**
     * Reads messages by message id range.
     */
    ELTFdbMessagesData readMessages(int id1, int id2) throws ELTFdbException;

    /**
     * Streams the requested messages to the listener instead of building one result object.
     */
    void readMessages(int[] messageIds, IELTFdbMessageListener listener) throws ELTFdbException;

    public abstract ELTFdbMessagesData readMessages(int[] messageIds) throws ELTFdbException;

    /**
     * With routedOnly set, only ids of routed messages are returned.
     */
    public abstract int[] getMessageIds(int connectionId, boolean routedOnly) throws ELTFdbException;

    public abstract int getLastMessageId(int connectionId) throws ELTFdbException;


    public abstract int getLastSentAppMessageId(String origConnName) throws ELTFdbException;

    /**
     * Also fills lastSentMessageTime with the time of the message that was found.
     */
    public abstract int getLastGoodMsgSeqNum(long uniformMessageId, MutableLong lastSentMessageTime) throws ELTFdbException;

    /**
     * Gives the sequence-number bounds of pending messages stored for the given storage time.
     */
    public abstract int getFirstPendingMsgSeqNum(long timeOfStorage) throws ELTFdbException;

    public abstract int getLastPendingMsgSeqNum(long timeOfStorage) throws ELTFdbException;

    /**
     * Returns uniform message id of the last message stored into all tables among all connections 
     *
     * @return uniform message id of the last message stored
     * @throws ELTFdbException If an error with underlying storage has occurred
     */
    public abstract int getLastUniformMessageId() throws ELTFdbException;

    /**
     * Gets table helper instance which must be used for fields' indexing for table messages
     * 
     * @return table helper instance
     */
    public abstract ELTIndexedLogFacilityHelper getHelper();

    /**
     * <p><b>NB!</b> This method is usually very slow, so do not use it widely.</p>
     *
     */
    public ELTFdbMessagesData getMessageByExecId(String execId) throws ELTFdbException;
    /**
     * <p><b>NB!</b> This method is usually very slow, so do not use it widely.</p>
     *
     */
    public ELTFdbMessagesData getMessageByClOrdId(String clOrdId) throws ELTFdbException;

    /**
     * Walks through all table records (from first one to last one)
     *
     * @param walker Object which must be notified about each table record
     * @throws ELTFdbException If an error with underlying storage has occurred
     */
    public abstract void walkThrough(ELTFdbMessageTableWalker walker) throws ELTFdbException;

    /**
     * Walks every record, passing only its indexed fields to the walker.
     */
    public abstract void walkThrough(ELTFdbIndexedFieldsWalker walker) throws ELTFdbException;

    /**
     * The iterator holds native resources and must be closed once the caller is finished with it.
     */
    IELTFdbMessageTableIterator getMessagesToResend(long timeOfStorage, int seqNum1, int seqNum2) throws ELTFdbException;

    IELTFdbMessageTableIterator getPendingMessages(long connectionId, int msgSeqNum1, int msgSeqNum2) throws ELTFdbException;

    /**
     * The two arrays are matched by position, each pair giving the first and last index of one
     * range.
     */
    IELTFdbMessageTableIterator getMessages(int[] firstMessageIndices, int[] lastMessageIndices) throws ELTFdbException;

    IELTFdbMessageTableIterator getMessages(ELTFdbMessageTableFilter filter) throws ELTFdbException;

    IELTFdbMessageTableIterator getMessages() throws ELTFdbException;

    /**
     * Maps a configured field name to the id used by getStringField on the iterator.
     */
    int getStringFieldId(String fieldName);

    int getNumericFieldId(String fieldName);

    Map<String, Integer> getLastRoutedMessageIdPerConnectionMap() throws ELTFdbException;

    IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId() throws ELTFdbException;

    void populateMessageCountPerOrderMap(LongToIntHashMap result, int firstIndex, int lastIndex) throws ELTFdbException;

    /**
     * Never returns null; an empty array means no such message.
     */
    @Nonnull
    ELTFdbMessageData[] getNonProcessedSystemRejectMessages(int lastRoutedMessage) throws ELTFdbException;

    void populateClOrdIDtoTransactionIdMap(ILongCollection result, ObjectToLongHashMap<String> map) throws ELTFdbException;

    /**
     * Returns array with all messages which has String field "CLEANED_ORDER_ID"
     * @param orderManagerId order manager to get cleaned messages for, negative for all
     * @return non-nul array with messages
     * @throws com.zalrizo.eltrader.engine.filedb.ELTFdbException
     */
    @Nonnull
    ELTFdbMessageData[] getCleanedOrderIdMessages(int orderManagerId) throws ELTFdbException;

    /**
     * Holds typed numeric values in slots. valueIndices_ marks the type of each slot: 0 means
     * null, index+1 means long, -(index+1) means double. For example, slot 2 holding a double
     * stores -3.
     */
    class NumericFields {
        public int valueIndices_[];
        public long longValues_[];
        public double doubleValues_[];

        /**
         * Starts with shared empty arrays, so ensureCapacity must be called before any setter.
         */
        public NumericFields() {
            valueIndices_ = EmptyArrays.INT_ARRAY;
            longValues_ = EmptyArrays.LONG_ARRAY;
            doubleValues_ = EmptyArrays.DOUBLE_ARRAY;
        }

        public NumericFields(int count) {
            allocateArrays(count);
        }

        /**
         * Marks every slot null. Old values stay in the long and double arrays but are ignored.
         */
        public final void clear() {
            Arrays.fill(valueIndices_, 0);
        }

        /**
         * Only grows the arrays. Growing replaces them, so all values already set are lost.
         */
        public final void ensureCapacity(int count) {
            if (count > valueIndices_.length) {
                allocateArrays(count);
            }
        }

        public final void setNull(int index) {
            valueIndices_[index] = 0;
        }

        /**
         * The marker is offset by one so that 0 can stand for null, even in slot 0.
         */
        public final void setLong(int index, long value) {
            valueIndices_[index] = index + 1;
            longValues_[index] = value;
        }

        public final void setDouble(int index, double value) {
            valueIndices_[index] = -(index + 1);
            doubleValues_[index] = value;
        }

        private void allocateArrays(int count) {
            valueIndices_ = new int[count];
            longValues_ = new long[count];
            doubleValues_ = new double[count];
        }
    }
}
