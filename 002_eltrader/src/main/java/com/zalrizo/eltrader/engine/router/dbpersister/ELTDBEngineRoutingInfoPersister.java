/*
 * Keeps, in two database-backed maps, which connection each request was routed to (keyed by
 * ClOrdId) and the highest sent and received message ids per connection. initialize builds both
 * maps on one JDBC connection, recovers them, starts a timer that persists them together, then
 * replays logged messages past the stored ids to rebuild entries that were not yet persisted. At
 * run time storeConnectionNameInMessage registers an outgoing request,
 * getStoredConnectionNameFromMessage finds the route for a returning message, and
 * handleMessageStatus prunes entries whose order reached a final state. Changes are flushed by the
 * timer, when the change count passes the threshold, or when a new connection record appears.
 */
package com.zalrizo.eltrader.engine.router.dbpersister;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTLogFacilityUtil;
import com.zalrizo.eltrader.engine.IELTMessageLogFacility;
import com.zalrizo.eltrader.engine.router.IELTEngineRoutingInfoPersister;
import com.zalrizo.eltrader.engine.util.ELTConnectionMessageIdType;
import com.zalrizo.eltrader.message.ELTAppMessage;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.eltrader.util.boolexpr.ELTValueBoolExprElement;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.PersistentStorageException;
import com.zalrizo.util.WarningStack;
import com.zalrizo.util.data.Database;
import com.zalrizo.util.data.PersistingMap;
import com.zalrizo.util.data.PersistingTimer;
import com.zalrizo.util.data.SQLdb;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.xml.XMLData;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ELTDBEngineRoutingInfoPersister implements IELTEngineRoutingInfoPersister
{
    private static final String dbAliasAttribute = "dbAlias";
    private static final String dbTableAttribute = "dbTable";
    private static final String dbTableMaxIdsAttribute = "dbTableMaxIds";
    private static final String persistingPeriodAttribute = "persistingPeriod";
    private static final String persistingThresholdAttribute = "persistingThreshold";
    
    private static final int DEFAULT_PERSISTING_PERIOD = 60; // sec
    private static final int DEFAULT_PERSISTING_THRESHOLD = 1000; // items
    
    /**
     * ClOrdId to routing entry; entries link to earlier requests through their OrigClOrdId.
     */
    private PersistingMap<String, ELTMessageInfo> messageInfoMap;
    /**
     * Connection name to {highest sent id, highest received id}; index 0 is written when isSent is
     * true, index 1 otherwise.
     */
    private PersistingMap<String, int[]> maxMessageIdsMap;
    private PersistingTimer persistingTimer;
    /**
     * Pending change count above which the maps are flushed at once instead of waiting for the
     * timer.
     */
    private int threshold;
    
    private WarningStack warningStack = new WarningStack();
    
    public void initialize(XMLData configInfo) throws BadConfigInfoException
    {
        String databaseAliasName = configInfo.getAttributeStringValue(dbAliasAttribute);
        String messageInfoTableName = configInfo.getAttributeStringValue(dbTableAttribute);
        String maxMessageIdsTableName = configInfo.getAttributeStringValue(dbTableMaxIdsAttribute, messageInfoTableName + "_MaxIds");
        // The period is configured in seconds and kept in milliseconds, e.g. the default 60
        // becomes 60000.
        int persistingPeriod = configInfo.getAttributeIntegerValue(persistingPeriodAttribute, DEFAULT_PERSISTING_PERIOD) * 1000;
        threshold = configInfo.getAttributeIntegerValue(persistingThresholdAttribute, DEFAULT_PERSISTING_THRESHOLD);
        
        // Configuration is rejected only when both triggers are disabled; a zero period with a
        // positive threshold, or the reverse, is accepted.
        if (persistingPeriod <= 0 && threshold <= 0)
            throw new BadConfigInfoException("Either 'persistingPeriod' or 'persistingThreshold' should have a correct value");
        
        try
        {
            SQLdb database = Database.getFailoverDB(databaseAliasName);
                
            if (database == null)
                throw new BadConfigInfoException("Database configuration for alias: "
                                                + databaseAliasName
                                                + " is either absent or incorrect");
            
            // Both persisting tables share this single JDBC connection.
            Connection connection = database.createConnection();
            ELTMessageInfoPersistingTable messageInfoPersistingTable = new ELTMessageInfoPersistingTable(database, connection, messageInfoTableName);
            ELTMaxMessagesIdsPersistingTable maxMessageIdsPersistingTable 
                                            = new ELTMaxMessagesIdsPersistingTable(database, connection, maxMessageIdsTableName);
            
            messageInfoMap = new PersistingMap<String, ELTMessageInfo>(messageInfoPersistingTable);
            maxMessageIdsMap = new PersistingMap<String, int[]>(maxMessageIdsPersistingTable);
            
            // Recovery must come before replay, which reads maxMessageIdsMap to find where each
            // connection's replay starts.
            messageInfoMap.recover();
            maxMessageIdsMap.recover();
            
            // The timer is created before replay because updateMaxMessageId calls
            // persistingTimer.persist when a connection record is new.
            persistingTimer = new PersistingTimer("Routing message info persisting task", persistingPeriod, 
                                                                        new PersistingMap<?,?>[]{messageInfoMap, maxMessageIdsMap});
            replayLostMessages();
        }
        catch (Exception e)
        {
            // Any failure, including the missing-alias case above, is reported as a
            // BadConfigInfoException wrapping the cause.
            throw new BadConfigInfoException(e);
        }
    }
    
    /**
     * For every connection with stored ids, re-reads logged messages between the saved sent and
     * received ids and feeds them through the same bookkeeping as live traffic, so routing entries
     * made after the last persist are rebuilt.
     */
    private void replayLostMessages() throws PersistentStorageException
    {
        for (Map.Entry<String, int[]> mapEntry : maxMessageIdsMap.entrySet())
        {
            final String connectionName = mapEntry.getKey();
            final ELTConnectionName eltConnectionName = new ELTConnectionName(connectionName);
            int[] values = mapEntry.getValue();
            final IELTMessageLogFacility msgLog = ELTLogFacilityUtil.getMessageLogFacility(eltConnectionName);
            // Example: a stored pair {100, 250} gives startPoint 100 and endPoint 250.
            int startPoint = values[0];
            int endPoint = values[1];
            ELTValueBoolExprElement boolExprElement = new ELTValueBoolExprElement(16579, '=', startPoint);
            ELTMessageBoolExpr whereClaus = new ELTMessageBoolExpr(new BoolExprElement[]{boolExprElement});
            // Looks for the logged message whose field 16579 equals the saved sent id; when
            // exactly one exists, replay starts from that message's own connection id, e.g. 240,
            // instead of from 100.
            Vector<ELTMessage> sentMessages = msgLog.readMessages(eltConnectionName, 0, whereClaus.toString(), null);
            
            if (sentMessages.size() > 1)
                GlobalSystem.getLogFacility().error().write(
                        new Exception("There should be only one sent message for connection " 
                                      + connectionName + " and OriginatingConnectionMsgId=" + startPoint));
            else if (sentMessages.size() == 1)
                startPoint = sentMessages.get(0).connectionMsgId();
            
            GlobalSystem.getLogFacility().debug().write(
                        "Replaying lost messages for connection " + connectionName + " from [" + startPoint + "," + endPoint + "]");

            // Each replayed message is classified by its id: outbound ones re-register their route
            // from field 16578 and raise the sent id from field 16579; all others raise the
            // received id and apply status pruning.
            IEventListener<ELTMessage> messageReplayListener = new IEventListener <ELTMessage> () {
                @Override
                public void onEvent(ELTMessage message) 
                {
                    try
                    {
                        ELTConnectionMessageIdType messageType = ELTConnectionMessageIdType.getMessageIdType(message.connectionMsgId());
                        if (messageType == ELTConnectionMessageIdType.APP_TO_COUNTERPARTY)
                        {
                            updateMaxMessageId(message.getFieldValue(16579).integerValue(), connectionName, true);
                            ELTConnectionName outboundEltConnectionName = new ELTConnectionName(message.getFieldValue(16578).stringValue());
                            storeConnectionNameInMessage(message, outboundEltConnectionName, null);
                        }
                        else
                        {
                            updateMaxMessageId(message.connectionMsgId(), connectionName, false);
                            handleMessageStatus(message, message.getFieldValue(11).stringValue());
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing message, such as one whose ClOrdId is already registered, is
                        // logged and replay continues with the next one.
                        GlobalSystem.getLogFacility().warning().write(e);
                    }
                }
            };
            
            // Replays from just after startPoint with the upper bound endPoint + 1, e.g. 241 and
            // 251 for the example above.
            msgLog.replayAppMessages(eltConnectionName, 2, startPoint + 1, 
                                       endPoint + 1, null, null, messageReplayListener);
        }
    }
    
    /**
     * Registers the route for an outgoing request under its ClOrdId; an already present ClOrdId
     * throws rather than overwriting. When an inbound connection is given, the request's
     * connection message id is also offered as that connection's sent id.
     */
    public void storeConnectionNameInMessage(ELTMessage message, ELTConnectionName connectionName, 
                                          ELTConnectionName inboundConnectionName) throws Exception
    {
        ELTMessageInfo messageInfo = new ELTMessageInfo(message, connectionName);
        String clOrdId = messageInfo.getClOrdId();
        ELTMessageInfo mapContent = messageInfoMap.get(clOrdId);
        
        if (mapContent == null)
        {
        	messageInfoMap.put(clOrdId, messageInfo);
        	if (inboundConnectionName != null)
        	    updateMaxMessageId(message.connectionMsgId(), inboundConnectionName.getName(), true);
        	
        	persistIfThresholdExceeded();
        }
        else
        	throw new Exception("Message with ClOrdId=" + clOrdId + " is already registered");
    }

    /**
     * Returns the connection stored for the ClOrdId in field 11, falling back to
     * recoverConnectionName when there is no entry or no connection in it; returns null and logs
     * an error if both fail.
     */
    public ELTConnectionName getStoredConnectionNameFromMessage(ELTMessage message)
    {
        ELTConnectionName result = null;
        // The incoming message id is offered as the received maximum for its own connection before
        // the lookup.
        updateMaxMessageId(message.connectionMsgId(), message.connectionName(), false);
        
        String clOrdId = message.getFieldValue(11).stringValue();
        ELTMessageInfo messageInfo = messageInfoMap.get(clOrdId);
        
        if (messageInfo != null)
        	result = messageInfo.getConnectionName();
        if (result == null)
        {
            result = recoverConnectionName(message, clOrdId);
            if (result == null)
                GlobalSystem.getLogFacility().error().write(
                                    new Exception("Connection ID for message with ClOrdId=" + clOrdId + " is not known yet"));
        }
        
        // Status handling runs after the lookup because a final report removes the very entry the
        // lookup needs.
        handleMessageStatus(message, clOrdId);
        
        return result;
    }

    public void removeStoredInfoFromMessage(ELTMessage message)
    {
    }

    public boolean isReportForInjectedCancelRequest(ELTAppMessage message)
    {
        // An unknown ClOrdId counts as not injected.
        ELTMessageInfo messageInfo = messageInfoMap.get(message.clOrdID());
        return (messageInfo != null) ? messageInfo.isInjectedRequest() : false;
    }

    public String getStoredOrigClOrdIdForInjectedCancelReport(ELTAppMessage message)
    {
        return findOrigClOrdId(message.clOrdID());
    }
    
    //----------------- private methods ---------------------
    
    /**
     * Update database storage with maximum message id.
     * @param messageId connection message id
     * @param connectionName name of connection to determine table record to be updated
     * @param isSent flag defining what field should be updated
     */
    private void updateMaxMessageId(int messageId, String connectionName, boolean isSent)
    {
        // Only ids classified as APP_FROM_COUNTERPARTY are tracked; any other id leaves the map
        // untouched.
        if (!ELTConnectionMessageIdType.APP_FROM_COUNTERPARTY.doesBelong(messageId))
        	return;
        
        int[] mapContent = maxMessageIdsMap.get(connectionName);
        int fieldIndex = isSent ? 0 : 1;

        boolean recordMissing = mapContent == null;
        // Stored values only rise: with {100, 250}, a received id 260 gives {100, 260}, while 240
        // changes nothing.
        if (recordMissing || messageId > mapContent[fieldIndex])
        {
            // When table record is missing both fields start with a placeholder id value
            int[] valuesToUpdate = new int[] {
                    (recordMissing) ? 536870911 : mapContent[0], 
                    (recordMissing) ? 536870911 : mapContent[1]};
            valuesToUpdate[fieldIndex] = messageId; 
            maxMessageIdsMap.put(connectionName, valuesToUpdate);
        }
        
        // A new connection record is persisted at once instead of waiting for the timer or the
        // threshold.
        if (recordMissing)
        	persistingTimer.persist();
    }
    
    /**
     * Prunes entries by message type and, for execution reports, by the status in field 39; an
     * order cancel reject removes only the entry for clOrdId and leaves its OrigClOrdId chain in
     * place.
     */
    private void handleMessageStatus(ELTMessage message, String clOrdId)
    {
        String msgType = message.msgType();
    	if (msgType.equals(ELT.MSGTYPE_EXECUTION_REPORT))
        {
            char ordStatus = message.getFieldValue(39).charValue();

            if (ordStatus == ELT.ORDSTATUS_FILLED || ordStatus == ELT.ORDSTATUS_DONE_FOR_DAY || 
                ordStatus == ELT.ORDSTATUS_STOPPED || ordStatus == ELT.ORDSTATUS_SUSPENDED ||
                ordStatus == ELT.ORDSTATUS_CALCULATED || ordStatus == ELT.ORDSTATUS_EXPIRED ||
                ordStatus == ELT.ORDSTATUS_CANCELED || ordStatus == ELT.ORDSTATUS_REJECTED)
            { 
            	// A final status drops the whole chain from clOrdId back through every
            	// OrigClOrdId.
            	removeMessageInfoChain(clOrdId, true);
            }
            else if (ordStatus == ELT.ORDSTATUS_REPLACED)
            {
            	// For a replace, the chain of the replaced request is removed while the entry for
            	// the new clOrdId stays; field 41 is used when set, otherwise the stored
            	// OrigClOrdId.
            	ELTValue value = message.getFieldValueIfSet(41);
            	if (value != null)
            	{
            		String origClOrdId = value.stringValue();
            		// A field 41 equal to clOrdId would remove the live entry, so it is skipped.
            		if (!origClOrdId.equals(clOrdId))
            			removeMessageInfoChain(origClOrdId, true);
            	}
            	else
            	{
            		String origClOrdId = findOrigClOrdId(clOrdId);
            		if (origClOrdId != null) 
            			removeMessageInfoChain(origClOrdId, true);
            	}
            }
        }
        else if (msgType.equals(ELT.MSGTYPE_ORDER_CANCEL_REJECT))
        	removeMessageInfoChain(clOrdId, false);
    }
    
    /**
     * Removes stored data on request and, when performed recursively, the requests reached through OrigClOrdId
     * @param clOrdId starting point of removal action
     * @param recursively if true follows the OrigClOrdId chain
     */
    private void removeMessageInfoChain(String clOrdId, boolean recursively)
    {
    	// Example: C with OrigClOrdId B, and B with OrigClOrdId A, removes C, B, then A; the walk
    	// ends at a missing entry or at one without OrigClOrdId.
    	do
    	{
    	    ELTMessageInfo messageInfo = messageInfoMap.get(clOrdId);
    	    // In case of injected messages let user perform removal himself
    	    if (messageInfo != null && !messageInfo.isInjectedRequest())
    	    	messageInfoMap.remove(clOrdId);
    	    // The link is followed even from an injected entry that was kept.
    	    clOrdId = (messageInfo != null) ? messageInfo.getOrigClOrdId() : null;
    	}
        while (recursively && clOrdId != null);
        
    	// The threshold is checked once after the whole chain, not per removal.
    	persistIfThresholdExceeded();
    }
    
    private void persistIfThresholdExceeded()
    {
    	// With the default 1000, the flush happens once the count reaches 1001.
    	if (messageInfoMap.getChangesNumber() > threshold)
    		persistingTimer.persist();
    }
    
    /**
     * Rebuilds a lost route by asking the engine for messages on the connection named in field
     * 16576 whose field 11 equals clOrdId; the first one carrying field 16578 supplies the
     * outbound connection and is registered again. Any failure is logged and yields null.
     */
    private ELTConnectionName recoverConnectionName(ELTMessage message, String clOrdId)
    {
        ELTConnectionName result = null;
        
        GlobalSystem.getLogFacility().debug().write("Recovering sent message with ClOrdId=" + clOrdId);
        
        warningStack.increment();
        try
        {
        	ELTConnectionName connectionName = 
        		new ELTConnectionName(message.getFieldValue(16576).stringValue());
        	
        	ELTMessageBoolExpr findSentMessageExpr = new ELTMessageBoolExpr(
     				new BoolExprElement[]{new ELTValueBoolExprElement(11, '=', clOrdId)});
     		Vector sentMessages = new Vector(java.util.Arrays.asList(ELTSystem.getEngineProxy().
     					retrieveMessages(GlobalSystem.getUserTicket(), 
     					                 connectionName, 0, findSentMessageExpr, null, false)));
     		Iterator iterator = sentMessages.iterator();
     		while (iterator.hasNext())
     		{
     			ELTMessage sentMessage = (ELTMessage)iterator.next();
     		    ELTValue value = sentMessage.getFieldValueIfSet(16578);
     			if (value != null)
     			{
     				result = new ELTConnectionName(value.stringValue());
     				storeConnectionNameInMessage(sentMessage, result, null);
     				// Stops at the first match, so only one entry is registered for the ClOrdId.
     				break;
     			}
     		}
        }
        catch (Exception e)
        {
        	GlobalSystem.getLogFacility().error().write(e);
        }
        
        return result;
    }
    
    /**
     * Returns null when the ClOrdId is unknown or its entry has no OrigClOrdId.
     */
    private String findOrigClOrdId(String clOrdId)
    {
    	ELTMessageInfo info = messageInfoMap.get(clOrdId);
    	return (info != null) ? info.getOrigClOrdId() : null;
    }
}
