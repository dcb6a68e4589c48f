package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.Pair;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.data.behaviour.ISQLdbBehaviour;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * Storage for the in, out and pending message tables of each connection. Every method that reaches
 * storage throws PersistentStorageException, so callers have to handle storage failure on reads as
 * well as writes.
 */
public interface IELTMessageLogFacility
{
    /**
     * The READ_MODE_* values are single bits from 0x08 up to 0x400, so they can be OR-ed together
     * into the readMode argument. The low three bits are left out of this set.
     */
    int READ_MODE_ALL                           = 0x08;
    int READ_MODE_EXCLUDE_SENT                  = 0x10;
    int READ_MODE_EXCLUDE_RESENT                = 0x20;
    int READ_MODE_EXCLUDE_PENDING               = 0x40;
    int READ_MODE_EXCLUDE_RECEIVED              = 0x80;
    int READ_MODE_EXCLUDE_POSTED_AS_SENT        = 0x100;
    int READ_MODE_EXCLUDE_POSTED_AS_RECEIVED    = 0x200;
    int READ_MODE_MERGE_PENDING_AND_SENT        = 0x400;
    /**
     * Combines both posted exclusions, so 0x100 | 0x200 gives 0x300.
     */
    int READ_MODE_EXCLUDE_ALL_POSTED            = READ_MODE_EXCLUDE_POSTED_AS_SENT | READ_MODE_EXCLUDE_POSTED_AS_RECEIVED;

    void writeMessage(IELTConnectionConfig config, ELTMessage msg, int status, boolean isOutgoing) throws PersistentStorageException;

    /**
     * The raw bytes and the extra fields are passed as arrays with their own start and end bounds,
     * so only part of a larger buffer is written.
     */
    void writeMessage(IELTConnectionConfig config, ELTMessage msg, int status, boolean isOutgoing, byte[] rawMessage, int start, int end, byte[] extraFields, int startEF, int endEF) throws PersistentStorageException;

    /**
     * The isOutgoing flag and the sequence number bounds limit the result. The boolean comes first in this overload,
     * which keeps it apart from the one below that takes dates.
     */
    Vector<ELTMessage> readMessages(boolean isOutgoing, ELTConnectionName connectionName, Date start, Date end, int startSeqNum, int endSeqNum, final String version) throws PersistentStorageException;

    Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, Date start, Date endTime, String version) throws PersistentStorageException;

    /**
     * Reads messages with specified start and end ids.
     * @param connectionName name of a connection
     * @param direction 0 - sent, 1 - received, 2 - sent and received
     * @param firstId start id
     * @param endLimit end id
     * @param version protocol version of the messages
     * @return vector that contains ELTMessage objects
     * @throws PersistentStorageException
     */
    Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, int firstId, int endLimit, String version) throws PersistentStorageException;

    /**
     * Reads messages with specified start and end ids.
     * @param connectionName name of a connection
     * @param direction 0 - sent, 1 - received, 2 - sent and received
     * @param lowerId start id
     * @param upperId end id
     * @param filter additional SQL filter expression
     * @param version protocol version of the messages
     * @return vector that contains ELTMessage objects
     * @throws PersistentStorageException
     */
    Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, int lowerId, int upperId, String filter, String version) throws PersistentStorageException;

    /**
     * Reads only the listed ids. The direction chooses which tables are searched.
     */
    Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, int[] ids, String version) throws PersistentStorageException;

    /**
     * This overload and the next take the same arguments in a different order, so a call resolves
     * by where the int sits. Swapping the two strings compiles without any error.
     */
    Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, String filter, String version) throws PersistentStorageException;

    Vector<ELTMessage> readMessages(ELTConnectionName connectionName, String filter, String version, int readMode) throws PersistentStorageException;

    /**
     * Reads linked message chains using the given field ids and values.
     * @param connectionName name of a connection
     * @param fieldIds ids of the fields that link the messages
     * @param values field values to start the chains from
     * @param filter additional SQL filter expression
     * @return array of first messages of the chains that were found
     */
    ELTMessage[] readMessageChain(ELTConnectionName connectionName, int[] fieldIds, String[] values, String filter) throws PersistentStorageException;

    /**
     * The select, where and order strings are handed on as expressions, and each result row comes
     * back as an Object array.
     */
    Object[][] executeAdvancedQuery(ELTConnectionName safeConnectionName, int direction,
                                                String selectExpr,
                                                String whereExpr,
                                                String orderExpr) throws PersistentStorageException;

    int executeUpdate(ELTConnectionName connectionName, int direction, String setClause, String whereClause) throws PersistentStorageException;

    int executeInsert(ELTConnectionName connectionName, ELTMessage message) throws PersistentStorageException;

    int executeDelete(ELTConnectionName connectionName, int direction, String whereExpr) throws PersistentStorageException;

    /**
     * Returns the ids of the messages with the given sequence number, sent ones if isOutgoing is
     * set and received ones otherwise.
     */
    int[] getMessageIds(ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing) throws PersistentStorageException;

    int getLastMessageId(ELTConnectionName connectionName, int messageIdBase) throws PersistentStorageException;

    int getLastRoutedMessageId(ELTConnectionName connectionName, int messageIdBase) throws PersistentStorageException;

    int getLastSentAppMessageId(ELTConnectionName connectionName, String origConnName) throws PersistentStorageException;

    /**
     * @param connectionName connectionName
     * @return The last routed message ID per connection map
     * @throws PersistentStorageException PersistentStorageException
     */
    @Nonnull
    Map<String,Integer> getLastRoutedMessageIdPerConnectionMap(ELTConnectionName connectionName) throws PersistentStorageException;

    /**
     * Populates the passed-in map with the ClOrdId/TransactionId pairs found for the connection.
     * @param connectionName Connection name
     * @param sentReceivedFlag 0 - sent, 1 - received
     * @param map map to populate
     * @param cleanCancelTransactions Collection to populate with TxnIds that should be removed from the order book
     * @throws PersistentStorageException If the storage fails
     */
    public void populateClOrdIDtoTransactionIdMap(ELTConnectionName connectionName, int sentReceivedFlag, ObjectToLongHashMap<String> map, @Nonnull ILongCollection cleanCancelTransactions) throws PersistentStorageException;

    /**
     * Populates collection with ids of messages which should be considered as cancelled.
     * @param connectionName name of connection to read messages from
     * @param orderManagerId order manager id to read cleaned messages for
     * @param collection collection to populate with cancelled order ids
     * @throws PersistentStorageException if the storage fails
     */
    public void populateCleanedOrderIds(ELTConnectionName connectionName, int orderManagerId, @Nonnull ILongCollection collection) throws PersistentStorageException;

    /**
     * Retrieves the TransactionId of the last routed message for each OrderManagerId.
     *
     * @param connectionName Connection name
     * @return Map of the last routed TransactionId for each OrderManagerId
     * @throws PersistentStorageException If the storage fails
     */
    @Nonnull
    IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId(ELTConnectionName connectionName) throws PersistentStorageException;

    /**
     * Retrieves the message count per order.
     * @param connectionName Connection name
     * @param orderManagerId Id of the order manager to count the messages for
     * @param upToRouterMsgId Border message id to stop at (including)
     * @return Map with the message counts
     * @throws PersistentStorageException If the storage fails
     */
    @Nonnull
    LongToIntHashMap getMessageCountPerOrderMap(ELTConnectionName connectionName, int orderManagerId,
                                                int upToRouterMsgId) throws PersistentStorageException;

    /**
     * Unlike the protocol's check, this one takes no previous sequence number.
     */
    boolean isMessageForLog(ELTMessage m);

    /**
     * Returns the last good sequential number before <code>beforeDate</code>
     *
     * @param isOutgoingMessage true for outgoing messages
     * @param safeName name of connection
     * @param beforeDate date to look before
     * @return last good SeqNum
     * @throws com.zalrizo.util.PersistentStorageException
     */
    int getLastGoodMsgSeqNum(boolean isOutgoingMessage, ELTConnectionName safeName, Date beforeDate) throws PersistentStorageException;

    /**
     * Returns the sequence numbers as an int array, based on the given reset time.
     */
    int[] getSeqNumRangeOfPendingMessages(ELTConnectionName safeName, Date resetTime) throws PersistentStorageException;

    void stopLogging();

    /**
     * Stops logging only for the named connection, whereas stopLogging takes no name.
     */
    void stopLoggingFrom(final ELTConnectionName connName);

    /**
     * The overload below also takes the timestamp to store. isOutgoing picks the outgoing or
     * incoming sequence number, and priorityOverLog marks it as taking priority over the log.
     */
    void setSessionInfo(ELTConnectionName connectionName,int msgSeqNum,boolean isOutgoing,boolean priorityOverLog) throws PersistentStorageException;

    void setSessionInfo(String date,ELTConnectionName connectionName,int msgSeqNum,boolean isOutgoing,boolean priorityOverLog) throws PersistentStorageException;

    void setResetConnectionTime(ELTConnectionName safeName, Date triggerTime) throws PersistentStorageException;

    Date getLastResetTime(ELTConnectionName safeName) throws PersistentStorageException;

    /**
     * There are separate last-id getters for the combined log and for the in, out, pending and
     * session records of a connection.
     */
    int getLastConnectionUniformMessageId(ELTConnectionName safeConnectionName) throws PersistentStorageException;

    int getLastInConnectionUniformMessageId(ELTConnectionName name) throws PersistentStorageException;

    int getLastOutConnectionUniformMessageId(ELTConnectionName safeName) throws PersistentStorageException;

    int getLastPendConnectionUniformMessageId(ELTConnectionName name) throws PersistentStorageException;

    int getLastSessionConnectionUniformMessageId(ELTConnectionName name) throws PersistentStorageException;

    /**
     * Each call returns the whole result as a Vector. The iterator methods further down return
     * matching messages through an IELTMessageLogIterator instead.
     */
    Vector<ELTMessage> readPendingMessagesForRelease(ELTConnectionName connectionName, Date fromDate, int startSeqNum, int endSeqNum, String version) throws PersistentStorageException;

    /**
     * Returns messages to resend.
     * @param safeConnectionName name of the connection to read from
     * @param fromDate date to read messages since
     * @param startSeqNum lowest sequence number to read
     * @param endSeqNum highest sequence number to read
     * @param version protocol version of the messages
     * @return messages to resend
     * @throws PersistentStorageException PersistentStorageException
     */
    Vector<ELTMessage> readMessagesForResend(ELTConnectionName safeConnectionName, Date fromDate, int startSeqNum, int endSeqNum, String version) throws PersistentStorageException;

    /**
     * Exposes the SQL behaviour along with the table names, so callers can build expressions that
     * match this store.
     */
    ISQLdbBehaviour getDbBehaviour();

    String getInTableName();

    String getOutTableName();

    String getPendingTableName();

    /**
     * Get last message ids
     * @param safeName name of connection
     * @return pair of last message id and connection message ids
     * @throws PersistentStorageException DB persistent storage exception
     */
    Pair<Integer, ELTConnectionMessageIds> getLastMessageIds(ELTConnectionName safeName) throws PersistentStorageException;

    /**
     * Returns an int. retainOriginalMessage keeps a copy of the replaced message.
     */
    int replaceMessage(ELTConnectionName safeName, ELTMessage newMessage, boolean retainOriginalMessage) throws PersistentStorageException;

    Vector<ELTMessage> readReplacedMessages(ELTConnectionName safeConnectionName, String filter,
                                            String version) throws PersistentStorageException;

    /**
     * Returns iterator for messages that are to resend
     * @param config connection configuration
     * @param fromDate date to read messages since
     * @throws com.zalrizo.util.PersistentStorageException
     */
    IELTMessageLogIterator getMessagesToResend(IELTConnectionConfig config, Date fromDate, int fromId, int toId) throws PersistentStorageException;

    /**
     * Like getMessagesToResend, but for pending application messages. fromId and
     * toId bound the selection.
     */
    IELTMessageLogIterator getPendingAppMessagesToRelease(IELTConnectionConfig config, Date fromDate, int fromId, int toId) throws PersistentStorageException;

    IELTMessageLogIterator getMessages(IELTConnectionConfig config, int[] ids, String filter) throws PersistentStorageException;

    IELTMessageLogIterator getMessages(IELTConnectionConfig config, int[] ids, String filter, int maxMessageCount) throws PersistentStorageException;

    IELTMessageLogIterator getMessages(IELTConnectionConfig config, int[] ids, String filter, String inMemoryFilter, int maxMessageCount) throws PersistentStorageException;

    /**
     * With filterReleasedMessages set, pending messages that were already released are left out.
     */
    IELTMessageLogIterator getMessages(IELTConnectionConfig config, int[] ids, String filter, String inMemoryFilter, int maxMessageCount, boolean filterReleasedMessages) throws PersistentStorageException;

    /**
     * The created-time bounds are longs, unlike the Date bounds used elsewhere, and maxMessageCount
     * caps the count.
     */
    IELTMessageLogIterator getFillMessages(IELTConnectionConfig config, int[] ids, String filter, String inMemoryFilter, long firstMessageCreatedTime, long lastMessageCreatedTime, int maxMessageCount, boolean allowOnlyActiveFills, int activeFillFieldId) throws PersistentStorageException;

    IELTMessageLogIterator getMessagesInPublishingOrder(IELTConnectionConfig config, int[] startMsgIds, int[] endMsgIds, String filter) throws PersistentStorageException;

    /**
     * Sends each matching message to the listener rather than collecting them, and takes the first
     * sent and the first received id, a filter and a version.
     */
    void replayAppMessages(ELTConnectionName connectionName, int sentReceivedFlag, int sentFromId, int receivedFromId, String filter, String version, IEventListener<ELTMessage> listener) throws PersistentStorageException;


}
