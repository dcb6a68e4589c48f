/*
 * Stands in for a persistent message log while keeping nothing: every write, session or reset call
 * returns at once, and every read or query returns an empty, zero or null result. The only state
 * each instance holds is the log level parsed from XML at construction, which drives
 * isMessageForLog. At level 2 that check is handed to a custom level controller built from the
 * same XML. The empty vector, iterator and maps are static, so every instance hands the same
 * objects to every caller. The two stopLogging methods only write an info line.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIds;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.Pair;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.data.behaviour.ISQLdbBehaviour;
import com.zalrizo.util.map.ILongCollection;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.LongToIntHashMap;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.xml.XMLData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * Message log facility which stores nothing and returns empty results.
 */
public class ELTMessageLogSubstitute implements IELTMessageLogFacility
{
    //----------------------------------------------------------------------
    //
    // Fields
    //
    //----------------------------------------------------------------------    
    private static final Map<String, Integer> lastRoutedMessageIdPerConnectionMap = new HashMap<String, Integer>(0);
    /**
     * Both empty maps, and the empty vector below, are created once for the class and handed out
     * by reference to every caller of every instance.
     */
    private static final IntToIntHashMap lastRoutedMessageIdPerOrderManagerIdMap = new IntToIntHashMap(0);
    private static final Vector<ELTMessage> emptyMessages = new Vector<ELTMessage>(0);
    /**
     * Shared by all iterator-returning methods; since it holds no position, finish has nothing to
     * release and one object serves every caller.
     */
    private static final IELTMessageLogIterator emptyIterator = new IELTMessageLogIterator()
    {
        public boolean hasNext()
            throws PersistentStorageException
        {
            // Always false, so a caller that loops while hasNext() runs zero times.
            return false;
        }
        public ELTMessage next()
            throws PersistentStorageException
        {
            // A loop guarded by hasNext never reaches this; a direct call gets null rather than an
            // exception.
            return null;
        }
        public void finish()
        {
        }
    };
    /**
     * Holds 0, 1, 2 or 3 once the constructor returns; any other configured value becomes 1.
     */
    protected int logLevel_;
    /**
     * Built only when logLevel_ is 2 and stays null for every other level, so code reading it must
     * check the level first, as isMessageForLog does.
     */
    protected ELTMessageLogCustomLevelController customLevelController_;
    
    
    //----------------------------------------------------------------------
    //
    // Construction
    //
    //----------------------------------------------------------------------    
    public ELTMessageLogSubstitute(XMLData data)
    {
        // With no configuration the level is 1, so the level-2 branch below is skipped and no
        // controller is built.
        if (data == null)
            logLevel_ = 1;
        else
        {
            // A missing logLevel attribute gives the default 1.
            logLevel_ = data.getAttributeIntValue("logLevel", 1);
            // Keeps 0 through 3 and resets the rest to 1: 5 becomes 1, -1 becomes 1, 0 stays 0.
            if ((logLevel_ < 1 || logLevel_ > 3) && logLevel_ != 0)
                logLevel_ = 1;
        }
        
        // log level 2 filters messages through the custom level controller
        if (2 == logLevel_)
        {
            // An absent excludeFromLogging attribute yields the empty string.
            String excludeFromLogging = data != null ? data.getAttributeStringValue("excludeFromLogging", "") : "";
            // data cannot be null here, because null data leaves the level at 1 and this branch
            // runs only for level 2.
            boolean ignoreTestReqId = data.getAttributeBooleanValue("ignoreTestReqId", false);
            customLevelController_ = new ELTMessageLogCustomLevelController(excludeFromLogging, ignoreTestReqId);
        }
    }    
    

    //----------------------------------------------------------------------
    //
    // Implementing IELTMessageLogFacility
    //
    //----------------------------------------------------------------------
    public ISQLdbBehaviour getDbBehaviour()
    {
        // There is no database, so the behaviour and the three table-name getters below all return
        // null; callers must cope with null.
        return null;
    }    
    public String getInTableName()
    {
        return null;
    }
    public String getOutTableName()
    {
        return null;
    }
    public String getPendingTableName()
    {
        return null;
    }

    /**
     * The message and its status are discarded; this overload and the raw-bytes one below write
     * nothing and never throw.
     */
    public void writeMessage(IELTConnectionConfig connectionConfig, ELTMessage msg, int status, boolean isOutgoing)
        throws PersistentStorageException
    {
    }

    public void writeMessage(IELTConnectionConfig connectionConfig, ELTMessage msg, int status, boolean isOutgoing, byte[] rawMessage, int start, int end, byte[] extraFields, int startEF, int endEF)
        throws PersistentStorageException
    {
    }
    
    /**
     * Every read returns the shared empty vector whatever the range, bounds or version.
     */
    public Vector<ELTMessage> readMessages(boolean isOutgoing, ELTConnectionName connectionName, Date rangeStart, Date rangeEnd, int startSeqNum, int endSeqNum, String version)
        throws PersistentStorageException        
    {
        return emptyMessages;
    }
    
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, Date start, Date end, String version)
        throws PersistentStorageException        
    {
        return emptyMessages;
    }
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, int start, int end, String version)
        throws PersistentStorageException
    {
        return emptyMessages;
    }

    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, int start, int end, String filter, String version)
        throws PersistentStorageException
    {
        return emptyMessages;
    }

    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, int[] ids, String version)
        throws PersistentStorageException
    {
        return emptyMessages;
    }
    
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, int direction, String filter, String version)
        throws PersistentStorageException
    {
        return emptyMessages;
    }    

    /**
     * Unlike the other readMessages overloads, this one throws the unchecked
     * UnsupportedOperationException, so callers that can reach it need a separate path.
     */
    public Vector<ELTMessage> readMessages(ELTConnectionName connectionName, String filter, String version, int readMode)
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException();
    }
    
    public ELTMessage[] readMessageChain(ELTConnectionName connectionName, int[] fieldIds, String[] values, String filter)
        throws PersistentStorageException
    {
        // Returns a shared empty-array constant, not a new array on each call.
        return ELTEngineUtil.EMPTY_MESSAGE_ARRAY;
    }
    
    public Object[][] executeAdvancedQuery(ELTConnectionName name, int direction, String selectExpr, String whereExpr, String orderExpr)
        throws PersistentStorageException
    {
        // A new zero-row array on each call, so the caller gets no rows and no columns.
        return new Object[0][0];
    }

    public int executeUpdate(ELTConnectionName connectionName, int direction, String setClause, String whereClause)
        throws PersistentStorageException
    {
        // Reports 0 affected rows; the insert and delete methods below do the same.
        return 0;
    }

    public int executeInsert(ELTConnectionName connectionName, ELTMessage message)
        throws PersistentStorageException
    {
        return 0;
    }

    public int executeDelete(ELTConnectionName connectionName, int direction, String whereExpr)
        throws PersistentStorageException
    {
        return 0;
    }    
    
    public int[] getMessageIds(ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing)
        throws PersistentStorageException
    {
        // No sequence number maps to any id, so the result is the shared empty int array.
        return EmptyArrays.INT_ARRAY;
    }    

    public int getLastMessageId(ELTConnectionName connectionName, int messageIdBase)
        throws PersistentStorageException
    {
        // Returns the messageIdBase argument itself, not a stored id, so the result depends only on
        // what the caller passes.
        return messageIdBase;
    }

    public int getLastRoutedMessageId(ELTConnectionName name, int messageIdBase)
        throws PersistentStorageException
    {
        // As with getLastMessageId, the messageIdBase argument is echoed back unchanged.
        return messageIdBase;
    }
    
    public int getLastSentAppMessageId(ELTConnectionName connectionName, String origConnName)
        throws PersistentStorageException
    {
        // With nothing stored, this and the other last-id and sequence lookups report 0.
        return 0;
    }
    
    public final boolean isMessageForLog(ELTMessage message)
    {
        // The controller is non-null here because the constructor builds it whenever the level is
        // 2; levels 0, 1 and 3 accept every message.
        if (2 == logLevel_)
            return customLevelController_.isMessageForLog(message);
        else
            return true;
    }

    public int getLastGoodMsgSeqNum(boolean isOutbound, ELTConnectionName connectionName, Date onDate)
        throws PersistentStorageException
    {
        return 0;
    }

    public int[] getSeqNumRangeOfPendingMessages(ELTConnectionName connectionName, Date onDate)
        throws PersistentStorageException
    {
        // A new two-element array each call, with start and end both 0.
        return new int[] { 0, 0 };
    }

    public void stopLogging()
    {
        // Writes at info level 2 using the runtime class name, so a subclass appears under its own
        // name.
        ELTSystem.getLogFacility().info().write(2, "Stop logging " + getClass().getName());
    }
    
    public void stopLoggingFrom(ELTConnectionName connectionName)
    {
        // The connection name is put in quotes in the text, then the runtime class name.
        ELTSystem.getLogFacility().info().write(2, "Stop logging messages from '"+connectionName+"' "+getClass().getName());
    }
    
    /**
     * Session info is not recorded, so the getters that would read it back return 0.
     */
    public void setSessionInfo(ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing, boolean priorityOverLog)
        throws PersistentStorageException
    {
    }
    
    public void setSessionInfo(String date, ELTConnectionName connectionName, int msgSeqNum, boolean isOutgoing, boolean priorityOverLog)
        throws PersistentStorageException
    {
    }
    
    public void setResetConnectionTime(ELTConnectionName connectionName, Date date)
        throws PersistentStorageException
    {
    }
    
    public Date getLastResetTime(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        // No reset time is stored, so callers receive null, not a default date.
        return null;
    }

    public int getLastConnectionUniformMessageId(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        // All five uniform-message-id getters return 0.
        return 0;
    }
    
    public int getLastInConnectionUniformMessageId(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        return 0;
    }
    
    public int getLastOutConnectionUniformMessageId(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        return 0;
    }

    public int getLastPendConnectionUniformMessageId(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        return 0;
    }

    public int getLastSessionConnectionUniformMessageId(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        return 0;
    }

    public Vector<ELTMessage> readPendingMessagesForRelease(ELTConnectionName pendDirectionFromName, Date fromDate, int startSeqNum, int endSeqNum, String version)
        throws PersistentStorageException
    {
        // Delegates to the outgoing read, which always yields the shared empty vector; the version
        // string is passed on as the version argument.
        return readMessages(true, pendDirectionFromName, fromDate, null, startSeqNum, endSeqNum, version);
    }
    
    public Vector<ELTMessage> readMessagesForResend(ELTConnectionName outDirectionName, Date fromDate, int startSeqNum, int endSeqNum, String version)
        throws PersistentStorageException
    {
        // Passes a null range end; like the pending-release read above, it ends in the shared
        // empty vector.
        return readMessages(true, outDirectionName, fromDate, null, startSeqNum, endSeqNum, version);
    }

    public Pair<Integer, ELTConnectionMessageIds> getLastMessageIds(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        // A new pair on each call, with 0 and a newly built ELTConnectionMessageIds.
        return new Pair<Integer, ELTConnectionMessageIds>(0, new ELTConnectionMessageIds());
    }
    
    public IELTMessageLogIterator getMessagesToResend(IELTConnectionConfig connectionConfig, Date fromDate, int fromId, int toId)
    {
        // Every message iterator method returns the same shared empty iterator, whatever its
        // filter, ids or limits.
        return emptyIterator;
    }
    
    public IELTMessageLogIterator getPendingAppMessagesToRelease(IELTConnectionConfig connectionConfig, Date fromDate, int fromId, int toId)
    {
        return emptyIterator;
    }
    
    public IELTMessageLogIterator getMessages(IELTConnectionConfig connectionConfig, int[] ids, String filter)
    {
        return emptyIterator;
    }

    public IELTMessageLogIterator getMessages(IELTConnectionConfig connectionConfig, int[] ids, String filter, int maxMessageCount)
    {
        return emptyIterator;
    }

    public IELTMessageLogIterator getMessages(IELTConnectionConfig connectionConfig, int[] ids, String filter, String inMemoryFilter, int maxMessageCount)
    {
        return emptyIterator;
    }

    public IELTMessageLogIterator getMessages(IELTConnectionConfig connectionConfig, int[] ids, String filter, String inMemoryFilter, int maxMessageCount, boolean filterReleasedMessages)
        throws PersistentStorageException
    {
        return emptyIterator;
    }

    public IELTMessageLogIterator getFillMessages(IELTConnectionConfig connectionConfig, int[] ids, String filter, String inMemoryFilter, long fromTime, long toTime, int maxMessageCount, boolean allowOnlyActiveFills, int activeFillFieldId)
        throws PersistentStorageException
    {
        return emptyIterator;
    }
    
    public IELTMessageLogIterator getMessagesInPublishingOrder(IELTConnectionConfig connectionConfig, int[] startMsgIds, int[] endMsgIds, String filter)
    {
        return emptyIterator;
    }    
    
    /**
     * Nothing is replayed, so messageListener is never called.
     */
    public void replayAppMessages(ELTConnectionName connectionName, int sentReceivedFlag, int sentFromId, int receivedFromId, String filter, String version, IEventListener<ELTMessage> messageListener)
        throws PersistentStorageException
    {
    }
    
    public Map<String, Integer> getLastRoutedMessageIdPerConnectionMap(ELTConnectionName toConnectionName)
        throws PersistentStorageException
    {
        // Returns the class-wide map, so every instance and connection name gets the same empty
        // map object.
        return lastRoutedMessageIdPerConnectionMap;
    }
    
    /**
     * The caller's map and id collection are left as they were.
     */
    public void populateClOrdIDtoTransactionIdMap(ELTConnectionName connectionName, int sentReceivedFlag, ObjectToLongHashMap<String> clOrdIdToTransactionIdMap, ILongCollection oemEntryIds)
        throws PersistentStorageException
    {
    }
    
    public void populateCleanedOrderIds(final ELTConnectionName connectionName, final int orderManagerId, @Nonnull ILongCollection oemEntryIds)
        throws PersistentStorageException
    {
    }
    
    public IntToIntHashMap getLastRoutedMessageIdPerOrderManagerId(ELTConnectionName connectionName)
        throws PersistentStorageException
    {
        return lastRoutedMessageIdPerOrderManagerIdMap;
    }
    
    public LongToIntHashMap getMessageCountPerOrderMap(ELTConnectionName connectionName, int orderManagerId, int upToRouterMsgId)
        throws PersistentStorageException
    {
        // A new empty map on each call, unlike the shared map returned just above.
        return new LongToIntHashMap(0);
    }
    
    public int replaceMessage(ELTConnectionName connectionName, ELTMessage newMessage, boolean retainOriginalMessage)
        throws PersistentStorageException
    {
        // Reports 0 for the replacement; no message is stored or retained.
        return 0;
    }
    
    public Vector<ELTMessage> readReplacedMessages(ELTConnectionName connectionName, String filter, String version)
        throws PersistentStorageException
    {
        return emptyMessages;
    }    
}
