package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.esevent.ELTAdminMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTAppMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTFilteredMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.filter.ELTMessageFilterFactory;
import com.zalrizo.eltrader.message.filter.IELTMessageFilter;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * Listener that detects gaps in message ids and replays missing messages
 * from the message log before delivering events.
 */
public class ELTGuaranteedEngineMessageListener implements IEventListener
{

    private static final String className = ELTGuaranteedEngineMessageListener.class.getName();

    /**
     * Turning on debugAll also sets the default for debugMessageGap, unless that property is set
     * separately.
     */
    private static final boolean debugAll = Boolean.getBoolean(className + ".debugAll");
    private static final boolean debugMessageGap = Boolean
        .valueOf(System.getProperty(className + ".debugMessageGap", String.valueOf(debugAll)))
        .booleanValue();

    // Don't change order of these fields in array.
    protected static final int ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX = 0;
    protected static final int ADMIN_MESSAGE_TO_COUNTER_PARTY_ID_INDEX = 1;
    protected static final int APP_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX = 2;
    protected static final int APP_MESSAGE_TO_COUNTER_PARTY_ID_INDEX = 3;
    protected static final int RESENT_MESSAGE_ID_INDEX = 4;
    protected static final int LAST_MSG_ID_ARRAY_SIZE = RESENT_MESSAGE_ID_INDEX + 1;

    /**
     * Listener to whom all events will be delivered.
     */
    private final IEventListener listener;

    /**
     * Map from connectionName to last consumed message ids.
     */
    @GuardedBy("connectionSources_")
    private final HashMap<String, int[]>      lastMsgIdsByConnection   = new HashMap<String, int[]>();
    /**
     * The lock actually taken for this map and connectionFilters is
     * connectionToSubscriptionProperties itself.
     */
    @GuardedBy("connectionToSubscriptionPropertiesMap_")
    private final Map<String, XMLData>      connectionToSubscriptionProperties  = new HashMap<String, XMLData>();
    @GuardedBy("connectionToSubscriptionPropertiesMap_")
    private final Map<String, IELTMessageFilter> connectionFilters = new HashMap<String, IELTMessageFilter>();
    private String subscriptionFilter;

    public ELTGuaranteedEngineMessageListener( IEventListener<?> listener)
    {
        this.listener = listener;
    }

    /**
     * Utility method to return string representation of this listener
     * @return String representation of this listener.
     */    
    @Override
    public String toString()
    {
        return UtilityFunctions.getShortClassName(this.getClass()) + "@0x" + 
            Integer.toHexString(System.identityHashCode(this));
     }

    /**
     * Set value of admin msg id.
     * @param connectionName name of connection.
     * @param id id of last consumed admin msg sent from the counter party.
     */
    public final void setLastConsumedAdminMessageFromCounterPartyId(ELTConnectionName connectionName, 
        int id)
    {
        // Admin ids sent from the counter party must fall in 1342177279..1610612734, the same band
        // that getLastMsgIdIndex maps to this slot; a value outside it would be filed under the
        // wrong type.
        if (id >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID && 
            id <= ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID)
        {
            // Creating the array here is how a connection becomes tracked for gap detection;
            // onEvent only looks up existing arrays and never creates one.
            int[] lastMsgIds = getLastMsgIds(connectionName.getName(), true);
            synchronized(lastMsgIds)
            {
                lastMsgIds[ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX] = id;
                ELTSystem.getLogFacility().info().write(new Object[] { 
                    "Setting id of last consumed admin msg from the counter party for '", connectionName, "' to ", 
                    new Integer(id) });
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID of " + id + " is invalid, (" + 
                ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID + " <= " +  
                    "ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID <= " + 
                    ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID);
        }
    }

    /**
     * Set value of admin msg id.
     * @param connectionName name of connection.
     * @param id id of last consumed admin msg sent to the counter party.
     */
    public final void setLastConsumedAdminMessageToCounterPartyId(ELTConnectionName connectionName, 
        int id)
    {
        // Valid band is 1073741823..1342177278. It adjoins the admin-from band, so the two never
        // overlap.
        if (id >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID && 
            id <= ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID)
        {
            int[] lastMsgIds = getLastMsgIds(connectionName.getName(), true);
            synchronized(lastMsgIds)
            {
                lastMsgIds[ADMIN_MESSAGE_TO_COUNTER_PARTY_ID_INDEX] = id;
                ELTSystem.getLogFacility().info().write(new Object[] { 
                    "Setting id of last consumed admin msg to the counter party for '", connectionName, "' to ", 
                    new Integer(id) });
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "ADMIN_MESSAGE_TO_COUNTER_PARTY_ID of " + id + " is invalid, (" + 
                ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID + " <= " +  
                    "ADMIN_MESSAGE_TO_COUNTER_PARTY_ID <= " + 
                    ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID);
        }
    }

    /**
     * Set value of application msg id.
     * @param connectionName name of connection.
     * @param id id of last consumed application msg sent from the counter party.
     */
    public final void setLastConsumedAppMessageFromCounterPartyId(ELTConnectionName connectionName, 
        int id)
    {
        // Valid band is 536870911..1073741822, matching APP_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX in
        // getLastMsgIdIndex.
        if (id >= ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID && 
            id <= ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID)
        {
            int[] lastMsgIds = getLastMsgIds(connectionName.getName(), true);
            synchronized(lastMsgIds)
            {
                lastMsgIds[APP_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX] = id;
                ELTSystem.getLogFacility().info().write(new Object[] { 
                    "Setting id of last consumed app msg from the counter party for '", connectionName, "' to ", 
                    new Integer(id) });
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "APP_MESSAGE_FROM_COUNTER_PARTY_ID of " + id + " is invalid, (" + 
                ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID + " <= " +  
                    "APP_MESSAGE_FROM_COUNTER_PARTY_ID <= " + 
                    ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID);
        }
    }

    /**
     * Set value of application msg id.
     * @param connectionName name of connection.
     * @param id id of last consumed application msg sent to the counter party.
     */
    public final void setLastConsumedAppMessageToCounterPartyId(ELTConnectionName connectionName, 
        int id)
    {
        // Valid band is 0..536870910. Negative ids are rejected, so -1 can keep meaning "no known
        // last id".
        if (id >= 0 && 
            id <= ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID)
        {
            int[] lastMsgIds = getLastMsgIds(connectionName.getName(), true);
            synchronized(lastMsgIds)
            {
                lastMsgIds[APP_MESSAGE_TO_COUNTER_PARTY_ID_INDEX] = id;
                ELTSystem.getLogFacility().info().write(new Object[] { 
                    "Setting id of last consumed app msg to the counter party for '", connectionName, "' to ", 
                    new Integer(id) });
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "APP_MESSAGE_TO_COUNTER_PARTY_ID of " + id + " is invalid, (" + 
                0 + " <= " +  
                    "APP_MESSAGE_TO_COUNTER_PARTY_ID <= " + 
                    ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID);
        }
    }

    /**
     * Set value of last consumed resent message id.
     * @param connectionName name of connection.
     * @param id id of last resent msg.
     */
    public final void setLastConsumedResentMessageId(ELTConnectionName connectionName, 
        int id)
    {
        // Resent ids take the top band, 1610612735 up to Integer.MAX_VALUE.
        if (id >= ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID && 
            id <= Integer.MAX_VALUE)
        {
            int[] lastMsgIds = getLastMsgIds(connectionName.getName(), true);
            synchronized(lastMsgIds)
            {
                lastMsgIds[RESENT_MESSAGE_ID_INDEX] = id;
                ELTSystem.getLogFacility().info().write(new Object[] { 
                    "Setting id of last consumed resent msg for '", connectionName, 
                    "' to ", new Integer(id) });
            }
        }
        else
        {
            throw new IllegalArgumentException(
                "RESENT_MESSAGE_ID of " + id + " is invalid, (" + 
                ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID + " <= " + 
                "RESENT_MESSAGE_ID <= " +  Integer.MAX_VALUE);
        }
    }

    /**
     * Returns all entries from connectionName to all types of message id.
     * @return Array of all entries from connectionName to last message ids,
     * or null if there are none.
     */
    protected Map.Entry[] getLastMsgIdsEntries()
    {
        Map.Entry[] entrys = null;
        synchronized(lastMsgIdsByConnection)
        {
            if(!lastMsgIdsByConnection.isEmpty())
            {
                entrys = lastMsgIdsByConnection.entrySet().toArray( 
                    new Map.Entry[lastMsgIdsByConnection.size()] );
            }
        }
        return entrys;
    }

    /**
     * Replays messages that may have been lost for all known connections.
     */
    public final void retrievePotentiallyLostMessages()
    {
        // This works on a snapshot of the entries. Each int[] is still the live per-connection
        // array, so updates made during replay persist.
        Map.Entry[] lastMsgIdsEntries = getLastMsgIdsEntries();
        if(lastMsgIdsEntries != null && lastMsgIdsEntries.length != 0)
        {
            for(int i = lastMsgIdsEntries.length-1; i >= 0; --i)
            {
                Map.Entry entry = lastMsgIdsEntries[i];
                // -1 as the upper bound replays each type to the end of the log.
                replayMessages((String)entry.getKey(), (int[])entry.getValue(), -1);
            }
        }
    }

    /**
     * Replay messages for given connectionName for all types starting
     * after lastMsgIds for each type.
     * @param connectionName name of connection.
     * @param lastMsgIds array of currently last message ids for all types. 
     * This should be array returned by {@link #getLastMsgIds(String, boolean)}.
     * @param replayToMsgId id of message up to which messages should be 
     * replayed, or -1 to replay to the end of the log.
     */
    private final void replayMessages(String connectionName, int[] lastMsgIds, 
        int replayToMsgId)
    {
        ELTConnectionName connKey = new ELTConnectionName(connectionName);
        IELTMessageLogFacility messageLogFacility =
            ELTLogFacilityUtil.getMessageLogFacility(connKey);

        // The whole replay runs while holding the connection's array lock. onEvent for the same
        // connection blocks until the replay ends, which keeps ids in order.
        synchronized(lastMsgIds)
        {
            // For every type with a known id, remember the log's current last id for that type.
            // After the replay, ids are raised at least this far, so messages the filter skipped
            // are not asked for again.
            int[] lastMsgIdsForMinId = lastMsgIds.clone();
            try
            {
                for(int i = 0; i < lastMsgIds.length; ++i)
                {
                    if(lastMsgIds[i] != -1)
                    {
                        lastMsgIdsForMinId[i] = messageLogFacility.getLastMessageId(connKey, 
                            ELTEngineUtil.getMinMessageId(lastMsgIds[i]));
                    }
                }
            }
            catch(PersistentStorageException e)
            {
                ELTSystem.getLogFacility().error().write(e);
            }

            int[] messageIdsFrom = lastMsgIds.clone();
            //should replay messages from next existing after last saved ids.
            for(int i = 0; i < messageIdsFrom.length; ++i)
            {
                if(messageIdsFrom[i] != -1)
                    messageIdsFrom[i]++;
            }

            int[] messageIdsTo = null;
            // When an upper bound is given, only the bound for that id's own type is changed. The
            // other types stay capped at their current last ids, so those types replay nothing.
            if(replayToMsgId != -1)
            {
                messageIdsTo = lastMsgIds.clone();
                messageIdsTo[getLastMsgIdIndex(replayToMsgId)] = replayToMsgId;
            }

            int replayedMsgsCount = 0;
            boolean replayFailed = false;
            
            //send messages recovered from message log to subscribers
            ELTSystem.getLogFacility().info().write(
                this, new Object[] { "Starting replaying messages for connection ", 
                    connKey, " from ", Arrays.toString(messageIdsFrom), " to ", 
                    Arrays.toString(messageIdsTo) });
            if(debugMessageGap)
                logForced("Starting replaying messages for connection " + connKey + " from " + 
                    Arrays.toString(messageIdsFrom) + " to " + Arrays.toString(messageIdsTo) );

            try
            {
                IELTConnectionConfig connectionConfig = ELTEngineUtil.getConnectionConfig(connKey);
                IELTMessageLogIterator iter = messageLogFacility.getMessagesInPublishingOrder(
                    connectionConfig, messageIdsFrom, messageIdsTo, subscriptionFilter);
                try
                {
                    IELTMessageFormatConverter fc = createFormatConverter(connectionConfig);
                    IELTMessageFilter filter = getConnectionFilter(connectionName);
                    
                    IELTMessagePreprocessor preprocessor = 
                        ELTEngineUtil.getPreprocessorForConnection(connKey);

                    while(iter.hasNext())
                    {
                        ELTMessage msg =  iter.next();

                        ELTEngineUtil.preprocessSingleMessageFromDB(msg, preprocessor);
                        publishMessage(filter, msg, fc, connectionConfig.getPublishFormat());
                        int msgId = msg.connectionMsgId();
                        // The stored id is advanced for each replayed message, so a later gap
                        // check continues from there.
                        lastMsgIds[getLastMsgIdIndex(msgId)] = msgId;
                        
                        ++replayedMsgsCount;
                    }
                }
                finally
                {
                    iter.finish();
                }
            }
            catch(PersistentStorageException e)
            {
                replayFailed = true;
                ELTSystem.getLogFacility().error().write(e);
            }

            ELTSystem.getLogFacility().info().write(
                this, new Object[] { "Finished replaying ", new Integer(replayedMsgsCount), 
                    " messages for connection ", connKey });

            // After a complete replay, for each type, raise the last id to the log's last id, or to
            // the requested bound if that is lower, but never lower it. Example: last 600, log last
            // 650, bound 640 gives 640.
            for(int i = 0; i < lastMsgIds.length; ++i)
            {
                if(!replayFailed && lastMsgIds[i] != -1)
                {
                    int minLastMsgIdForType = lastMsgIdsForMinId[i];
                    if(messageIdsTo != null && messageIdsTo[i] < lastMsgIdsForMinId[i])
                    {
                        minLastMsgIdForType = messageIdsTo[i];
                    }

                    if(lastMsgIds[i] < minLastMsgIdForType)
                        lastMsgIds[i] = minLastMsgIdForType;
                }
            }
        }
    }
    /**
     * Sets subscription filter used when replaying messages.
     * @param subscriptionFilter subscription filter or null.
     */
    public final void setSubscriptionFilter(String subscriptionFilter) 
    {
        this.subscriptionFilter = subscriptionFilter;
    }

    /**
     * Gets currently active subscription filter or null if currently there is
     * no active filter for this message receiver.
     * @return Currently active subscription filter or null.
     */
    public final String getSubscriptionFilter()
    {
        return this.subscriptionFilter;
    }

    /**
     * Resets subscription filter for this receiver.
     */
    public final void resetSubscriptionFilter()
    {
        setSubscriptionFilter(null);
    }
    
    @Override
    public final void onEvent(Object event)
    {
        String connectionName = null;
        ESEventBase eventBase = (ESEventBase) event;
        int msgId = -1;
        if(eventBase instanceof ELTMessageEvent)
        {
            ELTMessageEvent msgEvent = (ELTMessageEvent) eventBase;
            connectionName = msgEvent.getBaseMessage().connectionName();
            msgId = msgEvent.getBaseMessage().connectionMsgId();
            if(debugAll)
                logForced(new Object[] {eventBase, "; message: ", msgEvent.getBaseMessage()}); 
        }
        else if(eventBase instanceof ELTFilteredMessageEvent)
        {
            ELTFilteredMessageEvent msgEvent = (ELTFilteredMessageEvent) eventBase;
            connectionName = msgEvent.getConnectionName();
            msgId = msgEvent.getFilteredMessageId();
            if(debugAll)
                logForced(new Object[] {eventBase, "; connectionName: ", connectionName, "; msgId: ", msgId}); 
        }
        
        // Events without a recognised message id (msgId stays -1) and connections that are not
        // tracked skip sequencing and are dispatched straight away.
        int idIdx = getLastMsgIdIndex(msgId);
        if(idIdx >= 0)
        {
            int[] lastMsgIds = getLastMsgIds(connectionName, false);
            if(null != lastMsgIds)
            {
                synchronized(lastMsgIds)
                {
                    // A -1 slot means the type has no baseline yet, so the first message is passed
                    // on without being recorded.
                    if(lastMsgIds[idIdx] != -1)
                    {
                        int nextMsgId = lastMsgIds[idIdx]+1;
                        if(msgId > nextMsgId)
                        {
                            ELTSystem.getLogFacility().warning().write(
                                new Object[] { "Message gap detected for '", connectionName, "', received = ", 
                                    new Integer(msgId), ", expected = ", new Integer(nextMsgId), 
                                    ". Restoring potentially lost messages." } );
                            if(debugAll || debugMessageGap)
                                logForced((eventBase instanceof ELTFilteredMessageEvent ? "Filtered" : "Message")
                                    + " event: " +
                                    "{topic=" + eventBase.getTopic() + 
                                        ", seqNum=" + eventBase.getSeqNum() + "}"+ 
                                    ". " + (eventBase instanceof ELTMessageEvent ? 
                                            ((ELTMessageEvent) eventBase).getBaseMessage().toString() : 
                                                " Filtered messageId: " + msgId) + 
                                    ". Expected messageId = " + nextMsgId + ".");
                            // The replay stops at msgId-1, and then the triggering event itself is
                            // delivered. This keeps delivery in order: gap messages first, then
                            // the current one.
                            replayMessages(connectionName, lastMsgIds, msgId-1);
                            // This assignment follows the replay, which may already have raised
                            // the slot.
                            lastMsgIds[idIdx] = msgId;
                            dispatchEvent(eventBase);
                            return;
                        }
                        else if(msgId < nextMsgId)
                        {
                            ELTSystem.getLogFacility().warning().write(new Object[] { 
                                "Message out of sequence for ", connectionName, ", received = ", new Integer(msgId), 
                                ", expected = ", new Integer(nextMsgId) });
                            return ;
                        }
                        lastMsgIds[idIdx] = msgId;
                    }
                }
            }
        }
        dispatchEvent(eventBase);
    }

    /**
     * Dispatch event to the listener.
     * @param event event to deliver.
     */
    private void dispatchEvent(Object event)
    {
        listener.onEvent(event);
    }

    /**
     * Add subscription data for given connection. 
     * Note: there can be only one subscription for each connection and it's data is
     * not changing. Registering again with different data for the same connection
     * is invalid. 
     * 
     * @param connKey name of connection.
     * @param config XMLData containing config data for specific subscription.
     * @throws ELTInvalidConfigPropertiesException if the connection is already
     * registered with different data.
     */
    void registerSubscription(ELTConnectionName connKey, XMLData config) 
        throws ELTInvalidConfigPropertiesException
    {
        synchronized(connectionToSubscriptionProperties)
        {
            XMLData foundConfig = connectionToSubscriptionProperties.get(connKey.getName());
            if(foundConfig == null)
            {
                connectionToSubscriptionProperties.put(connKey.getName(), config);
                connectionFilters.put(connKey.getName(), createFilter(config));
            }
            else if(!foundConfig.equals(config))
            {
                ELTSystem.getLogFacility().error().write("Attempt to subscribe GML with subscription properties: " + config + ". " +
                        "Previous subscription: " + foundConfig);
                // The map is left unchanged when this exception is thrown.
                throw new ELTInvalidConfigPropertiesException("GML cannot be subscribed with different properties to the same connection.");
            }
        }
    }

    /**
     * Removes subscription data for given connection.
     * @param connKey name of connection.
     */
    void unregisterSubscription(ELTConnectionName connKey)
    {
        synchronized(connectionToSubscriptionProperties)
        {
            connectionToSubscriptionProperties.remove(connKey.getName());
            connectionFilters.remove(connKey.getName());
        }
    }

    /**
     * Returns index at which last msg id for msgId is located in
     * <code>lastMsgIds</code> array, chosen by the id range the msgId
     * falls into.
     * Returns <code>-1</code> if msg id is in no known range.
     * @param msgId id of message.
     * @return index at which last msg id for msgId is located in
     * <code>lastMsgIds</code> array
     */
    private static final int getLastMsgIdIndex(int msgId)
    {
        int idIdx = -1;
        // The five bands are disjoint and together cover 0..Integer.MAX_VALUE. Only negative ids
        // return -1.
        if(msgId >= ELTEngineDefs.INITIAL_APP_MESSAGE_FROM_COUNTER_PARTY_ID && 
            msgId <= ELTEngineDefs.MAX_APP_MESSAGE_FROM_COUNTER_PARTY_ID)
            idIdx = APP_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX;
        else if(msgId >= 0 && 
            msgId <= ELTEngineDefs.MAX_APP_MESSAGE_TO_COUNTER_PARTY_ID)
            idIdx = APP_MESSAGE_TO_COUNTER_PARTY_ID_INDEX;
        else if(msgId >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID && 
                msgId <= ELTEngineDefs.MAX_ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID)
            idIdx = ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX;
        else if(msgId >= ELTEngineDefs.INITIAL_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID && 
                msgId <= ELTEngineDefs.MAX_ADMIN_MESSAGE_TO_COUNTER_PARTY_ID)
            idIdx = ADMIN_MESSAGE_TO_COUNTER_PARTY_ID_INDEX;
        else if(msgId >= ELTEngineDefs.INITIAL_RESENT_MESSAGE_ID && 
                msgId <= Integer.MAX_VALUE)
            idIdx = RESENT_MESSAGE_ID_INDEX;;
        return idIdx;
    }
    
    /**
     * Retrieves messages in the given id range from the engine.
     *
     * @param connectionName Name of connection for which messages should be retrieved.
     * @param fromId id of first message to retrieve.
     * @param toId id of last message to retrieve.
     * @return Array of retrieved messages.
     */
    private final ELTMessage[] retrieveRecoveredMessages(ELTConnectionName connectionName, int fromId, int toId)
    {
        ELTMessage[] recoveredMessages = null;
        try
        {
            recoveredMessages =
                ELTSystem.getEngineProxy().retrieveMessages(
                    GlobalSystem.getUserTicket(),
                    connectionName,
                    2,
                    fromId,
                    toId, 
                    getSubscriptionFilter(), null, true);
        }
        catch(Exception e)
        {
            ELTSystem.getLogFacility().error().write(e);
        }
        
        if(recoveredMessages != null && recoveredMessages.length != 0)
        {
            ELTSystem.getLogFacility().warning().write(
                new Object[]{ "Recovered ", new Integer(recoveredMessages.length),
                    " msgs for connection '", connectionName,
                    "' with ids from ", new Integer(recoveredMessages[0].connectionMsgId()), " to ", 
                    new Integer(recoveredMessages[recoveredMessages.length-1].connectionMsgId()), ", ids ", 
                    new Integer(fromId), " to ", new Integer(toId), " were requested."});
        }
        else
        {
            if(getSubscriptionFilter() != null && 
                getSubscriptionFilter().trim().length() != 0 )
                ELTSystem.getLogFacility().warning().write(
                    new Object[]{ "No msgs were recovered for connection '", connectionName,
                        "', ids ", new Integer(fromId), " to ", new Integer(toId), " were requested."});
        }
        return recoveredMessages;
    }

    /**
     * Publishes specified <code>ELTMessage</code> to this connector's listeners
     * after doing conversion between ELT formats. No conversion is done for admin msgs.
     * @param filter filter for the connection or null.
     * @param msg <code>ELTMessage</code> to publish
     * @param conversionFactory Converter used for format conversion if necessary.
     * @param publishFormat format as in wireFormat but from the point of view of publisher.
     */
    private void publishMessage( IELTMessageFilter filter, 
            ELTMessage msg, IELTMessageFormatConverter conversionFactory, 
            String publishFormat )
    {
        // A message the filter rejects is still reported, as an ELTFilteredMessageEvent, so
        // downstream id sequencing sees no gap.
        if(filter == null || filter.accept(msg))
        {
            if(debugMessageGap)
                logForced("Publishing message to " + (filter == null ? "" : "filtered ") + 
                                "subscribers. Msg: [" + msg + "]"+ 
                                (filter == null ? "." : ". " + "Filter: [" + filter + "].") );
            msg = convertMessage(msg, conversionFactory, publishFormat);
            // A message that is not an app message is assumed to be an admin message, and the cast
            // fails otherwise.
            if(msg instanceof ELTAppMessage)
                dispatchEvent(new ELTAppMessageEvent((ELTAppMessage)msg));
            else
                dispatchEvent(new ELTAdminMessageEvent((ELTAdminMessage)msg));
        }
        else
        {
            if(debugMessageGap)
                logForced("Message rejected by filter. Msg: [" + msg + "]. Filter: [" + filter + "].");
            dispatchEvent(new ELTFilteredMessageEvent(msg.connectionName(), msg.connectionMsgId()));
        }
    }

    /**
     * Conversion is done for app msgs only.
     * @param msg message to convert.
     * @param conversionFactory converter or null.
     * @param publishFormat target format.
     * @return converted message, or the original one if not converted.
     */
    private ELTMessage convertMessage(ELTMessage msg, 
        IELTMessageFormatConverter conversionFactory, String publishFormat)
    {
        if( conversionFactory != null && !msg.isAdminType() )
        {
            ELTMessage convertedMsg = ELTEngineUtil.convertMessageIfNecessary(msg,
                publishFormat, conversionFactory, this);
            // A null result from the converter means the original message is kept.
            if(convertedMsg != null)
                msg = convertedMsg;
        }
        return msg;
    }

    /**
     * Returns array of last message ids for all types of messages for given 
     * connectionName; -1 marks a type without a known last id.
     * @param connectionName name of connection.
     * @param create whether to create the array if it does not exist yet.
     * @return array of last message ids, or null if absent and not created.
     */
    protected int[] getLastMsgIds(String connectionName, boolean create)
    {
        int[] lastMsgIds = null;
        synchronized(lastMsgIdsByConnection)
        {
            lastMsgIds = lastMsgIdsByConnection.get(connectionName);
            if(create && lastMsgIds == null)
            {
                // All slots start at -1, meaning unknown. Gap checks for a type begin only once
                // that slot has been set.
                lastMsgIds = new int[LAST_MSG_ID_ARRAY_SIZE];
                lastMsgIds[ADMIN_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX] = -1;
                lastMsgIds[ADMIN_MESSAGE_TO_COUNTER_PARTY_ID_INDEX] = -1;
                lastMsgIds[APP_MESSAGE_FROM_COUNTER_PARTY_ID_INDEX] = -1;
                lastMsgIds[APP_MESSAGE_TO_COUNTER_PARTY_ID_INDEX] = -1;
                lastMsgIds[RESENT_MESSAGE_ID_INDEX] = -1;
                lastMsgIdsByConnection.put(connectionName, lastMsgIds);
            }
        }
        return lastMsgIds;
    }

    private static IELTMessageFormatConverter createFormatConverter(final IELTConnectionConfig connectionConfig)
    {
        IELTMessageFormatConverter conversionFactory = null;
        // Returns null when the wire and publish formats match, which means no conversion.
        if(!connectionConfig.getWireFormat().equals(connectionConfig.getPublishFormat()))
        {
            String protocolVersion = connectionConfig.getProtocolVersion();
            IELTProtocol elt = ELTSystem.protocol();

            //Use the wire format's converter unless the wire format is FIX.
            conversionFactory = !connectionConfig.getWireFormat().equals("FIX") ?
                    elt.getMessageFormatConverter(connectionConfig.getWireFormat(), protocolVersion) :
                    elt.getMessageFormatConverter(connectionConfig.getPublishFormat(), protocolVersion);
        }
        return conversionFactory;
    }

    private IELTMessageFilter getConnectionFilter(String connName)
    {
        IELTMessageFilter connFilter = null;
        synchronized(connectionToSubscriptionProperties)
        {
            connFilter = this.connectionFilters.get(connName);
        }
        return connFilter;
    }
    
    private static IELTMessageFilter createFilter(XMLData xmlData)
    {
        // A null config gives whatever the factory makes of a null part, possibly no filter.
        return ELTMessageFilterFactory.createFilter(
            xmlData == null ? null : xmlData.getDocumentPart(
                "MessageFilter", true));
    }

    private static void logForced(Object msg)
    {
        GlobalSystem.logForcedly(msg);
    }

}
