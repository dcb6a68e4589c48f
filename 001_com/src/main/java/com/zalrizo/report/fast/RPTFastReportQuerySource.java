package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportSubscriptionQueue;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.record.RPTRecordEventExternalizationHelper;
import com.zalrizo.report.system.RPTSystemUtils;
import com.zalrizo.report.util.RPTReportListenerReconnectingWrapper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.mutabletypes.MutableLong;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Forwards report events, state snapshots and real-time records for one report and state query to
 * the FAST sessions subscribed to it. Sessions are attached only once their state snapshot has
 * been fully sent.
 */
public final class RPTFastReportQuerySource implements IRPTReconnectableEventListener
 {
	
	/**
	 * Read once from the system property named after this class plus ".DEBUG"; being volatile, it
	 * can also be switched at run time to log record-id to message-id mapping changes.
	 */
	public static volatile boolean DEBUG = Boolean.getBoolean(RPTFastReportQuerySource.class.getName()+".DEBUG");

    /**
     * Source id sequence.
     */

    private static final AtomicLong sourceCounter = new AtomicLong();
    
    /**
     * Reusable list of sessions. It is for internal usage only.  
     */
    
    private static final ThreadLocal<List<IFastSessionHandle>> sessionBuffer = new ThreadLocal<List<IFastSessionHandle>>()
    {
        // Shared per thread across all sources; every user adds sessions and clears the list in a
        // finally block, so it is empty between uses.
        protected List<IFastSessionHandle> initialValue()
        {
            return new ArrayList<IFastSessionHandle>();
        }

    };

    /**
     * String description of query source. 
     */

    private final String description;

    /**
     * Server.
     */

    private final RPTFastServer server;
    
    /**
     * List of waiting requests.
     */

    private final List<RequestInfo> requests;
    
    /**
     * Manager.
     */

    private final String managerName;
    
    /**
     * Report.
     */
    
    private final String reportName;
    
    /**
     * State query selector.
     */
    
    private final IRPTStateQuery stateQuery;
    
    /**
     * Id of this query source.
     */
    
    private final long sourceId;

    /** 
     * Message Ids by record Ids.
     */
    
    private final ConcurrentHashMap<Object, Long> messageIds;
    
	/** 
     * Next RPT record's message Id.
     */

    private final MutableLong nextMessageId;
    
    /**
     * Sessions receiving the report data.
     */
    
    private final List<IFastSessionHandle> sessions;

    /** a boolean to determine if report listener has been added */
    private boolean reportListenerAdded;

    /**
     * Record message encoder. 
     * It is for internal use only.  
     */
    
    private ThreadLocal<IRPTFastEncoderRecordMessage> recordMessages;

    /**
     * Update message encoder. 
     * It is for internal use only.  
     */
    
    private ThreadLocal<IRPTFastEncoderUpdateMessage> updateMessages;

    /** 
     * Message template used by Record Message Encoder and Update Message Encoder.<br>
     * It is created lazily with the first record or update.
     */
    
    private volatile RPTFastMessageTemplate template;
    

    
	/**
	 * Constructor.
	 * @param server - FAST server
	 * @param managerName - manager name 
	 * @param reportName - report name.
	 * @param stateQuery - state query
	 * @throws RPTAccessException
	 */

	public RPTFastReportQuerySource(RPTFastServer server, String managerName, String reportName, IRPTStateQuery stateQuery) throws RPTAccessException
    {
        final IRPTReport report = RPTUtilityFunctions.getReport(managerName, reportName);
        
        if (!RPTUtilityFunctions.isLocalReport(report))
        {
            final String rep = report.getRuntimeInfo().getReportLocation(), proc = GlobalSystem.getProcessHandle();
            throw new IllegalStateException(new StringBuilder("Report [").append(reportName).append("] in manager [").append(managerName).append("] is local to process [").append(rep).append("] not to the local process [").append(proc).append("].").toString());
        }

        // Non-Long record identifiers get FAST message ids from this map, numbered from 1 and
        // unique within this source.
        this.messageIds = new ConcurrentHashMap<Object, Long>();
        this.nextMessageId = new MutableLong(1L);
		this.sourceId = sourceCounter.incrementAndGet();
		this.requests = new ArrayList<RequestInfo>();
		// Copy-on-write lets sends iterate the session list while state completion or disconnects
		// change it, without holding a lock.
		this.sessions = new CopyOnWriteArrayList<IFastSessionHandle>();
		this.managerName = managerName;
		this.reportName = reportName;
		this.stateQuery = stateQuery;
		this.server = server;
		// Computed once here, because toString is called on every disconnect or reconnect log
		// line.
		this.description = new StringBuffer(String.valueOf(this.sourceId)).append("-->").append(this.managerName).append(',').append(this.reportName).append(',').append(this.stateQuery).toString();
	}

	/**
	 * Returns string description.
	 */
	
	public final String toString()
	{
	    return this.description;
	}
	
	/**
	 * Session close notification handler.
	 * @param session - session handle.
	 * @return true if no sessions remain.
	 */
	
	public final boolean onSessionDisconnected(IFastSessionHandle session)
	{
		// When the last session leaves, the listener is detached from the report; the caller is
		// told, through the return value, to drop this source.
		this.sessions.remove(session);
		
	    if (this.sessions.isEmpty())
	    {
	    	try
            {
                RPTSystemUtils.removeReportListener(this.managerName, this.reportName, this);
            }
            catch (RPTAccessException ex)
            {
                GlobalSystem.getLogFacility().error().write(ex);
            }
	    	
	    	return true;
	    }
	    else
	    {
	    	return false;
	    }
	}
	
	/**
	 * Adds report listener.
	 * @param manager
	 * @param reportName
	 * @param stateQuery
	 * @param session
	 * @param requestId
	 * @throws RPTAccessException
	 */

    public final void addReportListener(final String manager, final String reportName, final IRPTStateQuery stateQuery, IFastSessionHandle session, long requestId) throws RPTAccessException, RPTIllegalListenerException 
    {
        // Holds the requests lock so the first caller alone registers the listener and the flag
        // update cannot race; later callers only ask for a state snapshot.
        synchronized (this.requests)
        {
        	RequestInfo ri = new RequestInfo(stateQuery, session, requestId);
        	if (this.reportListenerAdded)
        	{
        		RPTSystemUtils.requestReportState(manager, reportName, stateQuery, this, ri);
        	}
        	else
        	{
        		RPTSystemUtils.addReportListener(manager, reportName, stateQuery, this, ri);
        		this.reportListenerAdded = true;
        	}
        	
            // The request is queued after the report call, so state events are matched to it
            // through findRequest by query identity.
            this.requests.add(ri);
            
            // An interim reply that does not close the request; the closing reply is sent when the
            // last state record goes out.
            this.server.sendReply(session, requestId, this.sourceId, false);
        }
    }

    /**
     * State query request to use this report query source.A pending request
     * will be added.
     * @param manager - manager name
     * @param reportName - report name
     * @param stateQuery - state query
     * @param session - session handle
     * @param requestId - request Id
     * @throws RPTAccessException
     * @throws RPTIllegalListenerException 
     */

    public final void requestReportState(final String manager, final String reportName, IRPTStateQuery stateQuery, IFastSessionHandle session, long requestId) throws RPTAccessException, RPTIllegalListenerException
    {
    	synchronized (this.requests)
    	{
    		RequestInfo ri = new RequestInfo(stateQuery, session, requestId);
    		RPTSystemUtils.requestReportState(manager, reportName, stateQuery, this, ri);
    		this.requests.add(ri);
    		
	        this.server.sendReply(session, requestId, this.sourceId, false);
		}
    }

    /**
     * Removes report listener.
     * @param session - session handle
     * @param requestId - request Id
     * @return true if last listener removed.
     * @throws RPTAccessException
     */

    public final boolean removeReportListener(IFastSessionHandle session, long requestId) throws RPTAccessException 
    {
    	// Removes the session at once, whether or not its state was still pending; its pending
    	// requests are dropped too.
    	this.sessions.remove(session);
    	synchronized (this.requests)
    	{
    		for (int i = this.requests.size()-1; 0 <= i; --i)
    		{
    			if (this.requests.get(i).session_ == session)
    			{
    				this.requests.remove(i);
    			}
    		}
    	}

    	boolean ret = false;
    	
        if (this.sessions.isEmpty())
        {
            RPTReportListenerReconnectingWrapper.removeReportListener(this.managerName, this.reportName, this);
            
            ret = true;
        }

        this.server.sendReply(session, requestId, this.sourceId, true);
        
        return ret;
    }

    /**
     * Processes a non-empty report event as a real-time event, without state query.
     * @param rptEvent
     */
    
    public final void processEvent(RPTEvent rptEvent)
    {
        // Real-time events arrive with no state query, so processEvent(event, null, false) sends
        // them to every attached session.
        if (!rptEvent.isEmpty())
        {
            processEvent(rptEvent, null, false);
        }
    }

	/**
     * Processes a report event. The state query is null for real-time events.
     * @param event - report event.
     * @param stateQuery - state query.
     * @param isLast - is last message in batch.
     */

    protected void processEvent(RPTEvent event, IRPTStateQuery stateQuery, boolean isLast)
    {
    	if (event instanceof RPTGroupEvent)
        {
        	RPTGroupEvent groupEvent = (RPTGroupEvent) event;
        	
        	// A state event fixes the query and the last-in-batch flag for all of its children;
        	// other group events pass the inherited values down unchanged.
        	if (event instanceof RPTStateEvent)
           	{
        		RPTStateEvent se = (RPTStateEvent) groupEvent;
        		stateQuery = se.getStateQuery();
        		isLast = se.isLast();
            }
        	
        	int eventCnt = groupEvent.getEventCount();
        	
        	if (eventCnt > 0)
        	{
            	for (int i = 0; i < eventCnt; ++i)
            	{
            		// Only the final child of a batch marked last inherits the last flag. For
            		// example, with 3 children only index 2 gets it.
            		processEvent(groupEvent.getEventAt(i), stateQuery, isLast && i == (eventCnt-1));
            	}
        	}
        	else if (isLast)
        	{
        		// Special case - need to send reply to client as we've processed the whole state
        		
        		// Find the request id for that state query response, and remove it
        		RequestInfo ri = this.findRequest(stateQuery, isLast);
        		         		
            	// An empty state snapshot still has to attach the session and close the request,
            	// because no record will carry the last flag.
            	if (null != ri)
	            {
            		if (!this.sessions.contains(ri.session_))
                    {
                        this.sessions.add(ri.session_);
                    }
            		
            		this.server.sendReply(ri.session_, ri.requestId_, this.sourceId, true);
            	}
            	else
            	{
            		GlobalSystem.getLogFacility().error().write("Empty state event received without matching request info, query=" + stateQuery);
            	}
        	}
        }
        else if (event instanceof RPTBufferedRecordsEvent)
        {
        	RPTBufferedRecordsEvent bufferedRecordsEvent = (RPTBufferedRecordsEvent) event;
            IRPTEventContext eventContext = bufferedRecordsEvent.getEventContext();
            IRPTRecord[] records = bufferedRecordsEvent.getRecords();
            int[] actions = bufferedRecordsEvent.getActions();

            for (int i = 0; i < actions.length; ++i)
            {
                // Records and actions are parallel arrays with the same index; the last flag goes
                // only to the final record.
                processRecord(eventContext, records[i], actions[i], stateQuery, isLast && i == (actions.length-1), bufferedRecordsEvent.isRecordFilteredOutAt(i));
            }
            
            IRPTRecordUpdate[] updates = bufferedRecordsEvent.getRecordUpdates();
            for (int i = 0; i < updates.length; ++i)
            {
            	// Updates are sent after all of the event's records, so any non-Long identifier
            	// already has a message id mapped.
            	this.sendUpdate(eventContext, updates[i]);
            }
        }
        else if (event instanceof RPTRecordEvent)
        {
            RPTRecordEvent ev = (RPTRecordEvent)event;
            
            int action = ev.getAction();

            // 3 is the update action
            if (RPTRecordEvent.EVENT_RECORD_UPDATED != action)
            {
	            // Every action other than update (3) carries a full record, including inserts and
	            // deletes.
	            this.processRecord(ev.getEventContext(), ev.getNewRecord(), action, stateQuery, isLast, ev.isFilteredOut());
	        }
	        else
	        {
	        	this.sendUpdate(ev.getEventContext(), ev.getRecordUpdate());
	        }
        }
        else if (event instanceof RPTFlushEvent)
        {
        	RPTFlushEvent rptFlushEvent = (RPTFlushEvent) event;
            
            // The admin message is shared and reused, so its fields are overwritten here on each
            // flush.
            IFastMessage rptAdminMesasge = this.server.getReusableRptAdminMessage();
            // admin fields: event type (flush), source id, flush flag
            rptAdminMesasge.setNumericValueByFieldTag(0, 1L);
            rptAdminMesasge.setNumericValueByFieldTag(1, this.sourceId);
            rptAdminMesasge.setNumericValueByFieldTag(2, rptFlushEvent.clearDataFromAllSources() ? 1L : 0L);

            this.server.sendRptAdmin(rptAdminMesasge, this.sessions);
         }
        else
        {
			GlobalSystem.getLogFacility().warning().write("Received unrecognized RPT event " + event);
        }
    }

    /**
     * Processes a record. The state query is null for real-time records.
     * @param context - event context
     * @param record - 
     * @param action
     * @param stateQuery
     * @param isLast
     */

    protected void processRecord(IRPTEventContext context, IRPTRecord record, int action, IRPTStateQuery stateQuery, boolean isLast, boolean isFilteredOut)
    {
        // real-time record, no state query
        if (null == stateQuery)
        {
        	// Real-time path: one message is encoded and broadcast to every attached session.
        	this.server.getStatsMeasure().startRecord();
        	
            // packaging for all clients
            RPTFastMessageTemplate template = this.getOrCreateTemplate(context);

            // message creation
            IRPTFastEncoderRecordMessage msg = this.createRecordMessage(record);
            msg.setRecordAction(action);
            if (isFilteredOut)
            {
            	msg.setIsFilteredOut();
            }

            // 1 is the delete action
            boolean flipped = (RPTRecordEvent.EVENT_RECORD_REMOVED == action);

            this.server.getStatsMeasure().finishRecordAndStartSend();
            // send to all sessions
            this.server.send(template, msg, this.sessions, flipped,flipped);
            this.server.getStatsMeasure().finishSendRecord();
        }
        else
        {
        	this.server.getStatsMeasure().startRecord();
        	
        	// With isLast set, this also removes the request, so later records for the same query
        	// find no match.
        	RequestInfo ri = this.findRequest(stateQuery, isLast);
        	
            if (null != ri)
            {
                RPTFastMessageTemplate template = this.getOrCreateTemplate(context);

                // use thread local session buffer
                List<IFastSessionHandle> sessions = sessionBuffer.get();
                try
                {
                    sessions.add(ri.session_);
                    IRPTFastEncoderRecordMessage msg = this.createRecordMessage(record);
                    msg.setRequestedId(ri.requestId_, isLast);
                    if (isFilteredOut)
                    {
                    	msg.setIsFilteredOut();
                    }

                    // A session not yet attached gets the template once, and is added to the
                    // broadcast list only after its last state record. Until then it receives no
                    // real-time records.
                    if (!this.sessions.contains(ri.session_))
                    {
                        if (isLast)
                        {
                            this.sessions.add(ri.session_);
                        }
                        
                        if (ri.isWaitingForTemplate_)
                        {
	                        this.server.sendTemplate(template, sessions);
	
	                        ri.isWaitingForTemplate_ = false;
                        }
                    }
                    
                    this.server.getStatsMeasure().finishRecordAndStartSend();
                    
                    this.server.send(template, msg, sessions, false, true);
                    this.server.getStatsMeasure().finishSendRecord();
                }
                finally
                {
                    // The buffer is thread local and shared, so it must be empty again even if a
                    // send throws.
                    sessions.clear();
                }
            }
            else
            {
				GlobalSystem.getLogFacility().error().write("State received without matching request info, query=" + 
					stateQuery + ", record=" + RPTFastUtils.recordToString(record));
            }
        }

        // for getting rid of the previous RPT id->FAST id mapping
        if (RPTRecordEvent.EVENT_RECORD_REMOVED == action)
        {
            Long msgId = this.messageIds.remove(record.getIdentifier());
            
    		if (DEBUG && null != msgId)
    		{
    			GlobalSystem.getLogFacility().info().write("Removed FAST msg id '" + msgId + "' for RPT record '" + record.getIdentifier() + "'");
    		}
        }
    }

    /**
     * Finds the latest waiting request matching the state query, removing it when isLast is set.
     * @param stateQuery
     * @param isLast
     * @return request info
     */
    
    private RequestInfo findRequest(IRPTStateQuery stateQuery, boolean isLast)
    {
    	synchronized (this.requests)
        {
        	for (int i=this.requests.size()-1; 0 <= i; --i)
            {
                RequestInfo ri = this.requests.get(i);
                if (ri.query_ == stateQuery)
                {
                	// Searches from the newest request, so when two pending requests share the
                	// same query instance, the most recent one gets the data.
                	return isLast ? this.requests.remove(i) : ri; // remove from pending pool
                }
            }
        }
        
        return null;
    }

    /**
     * Removes a request info from queue.
     * @param ri - request info
     */
    
    private void removeRequest(RequestInfo ri)
    {
    	synchronized (this.requests)
        {
    		this.requests.remove(ri);
    	}
    }
    /**
     * RPT record update sender.
     * @param context - event context
     * @param update - record update
     */
    
    private void sendUpdate(IRPTEventContext context, IRPTRecordUpdate update)
    {
    	this.server.getStatsMeasure().startUpdate();
    	
        RPTFastMessageTemplate template = this.getOrCreateTemplate(context);
        IFastMessage msg = this.createUpdateMessage(update);

        this.server.getStatsMeasure().finishUpdateAndStartSend();
        this.server.send(template, msg, this.sessions, false, false);
        this.server.getStatsMeasure().finishSendUpdate();
    }

    /**
     * Creates RPT record encoder message.
     * @param record - RPT record
     * @return FAST record message encoder.
     */
    
    private IRPTFastEncoderRecordMessage createRecordMessage(IRPTRecord record)
    {
    	// Reuses one encoder per thread; the message returned here is overwritten by the next call
    	// on the same thread.
    	IRPTFastEncoderRecordMessage ret = this.recordMessages.get();
     
        Object rptId = record.getIdentifier();
        if (rptId instanceof Long)
        {
            // just use the RPTId
            ret.setIdentity(record, this.sourceId);
        }
        else
        {
            // try to get the mapped FAST id
	        Long msgId = this.messageIds.get(rptId);
            if (null == msgId)
            {
                // The lock makes reading and advancing the counter atomic; putIfAbsent handles
                // another thread mapping the same id first, and then the counter is not advanced.
                synchronized (this.nextMessageId)
                {
                	msgId = this.nextMessageId.getValue();
                    Long oldMsgId = this.messageIds.putIfAbsent(rptId, msgId);
                    if (null == oldMsgId)
                    {
                        this.nextMessageId.setValue(this.nextMessageId.getValue() + 1L);
                        
                		if (DEBUG)
                		{
                			GlobalSystem.getLogFacility().info().write("Added FAST msg id '" + msgId + "' for RPT record '" + record.getIdentifier() + "'");
                		}
                    }
                    else
                    {
                        msgId = oldMsgId;
                    }
                }
            }

            ret.setIdentity(record, this.sourceId, msgId.longValue());
        }

        return ret;
    }

    /**
     * Creates RPT record updater message.
     * @param update - RPT record update.
     * @return FAST update message.
     */
    
    private IFastMessage createUpdateMessage(IRPTRecordUpdate update)
    {
		IRPTFastEncoderUpdateMessage ret = this.updateMessages.get();

        Object rptId = update.getIdentifier();
        if (rptId instanceof Long)
        {
            // just use the RPTId
            ret.setIdentity(update, this.sourceId, ((Long)rptId).longValue());
        }
        else
        {
            // try to get the mapped FAST id
            Long msgId = this.messageIds.get(rptId);
            if (null == msgId)
            {
				// Updates never create mappings: an update for a non-Long identifier must follow
				// the insert that mapped it.
				throw new IllegalStateException("No FAST msg id registered for update [" + RPTFastUtils.recordUpdateToString(update) + "]");
            }
            ret.setIdentity(update, this.sourceId, msgId.longValue());
        }

        return ret;
    }

    /**
     * Returns the message template, creating it on first use.
     * @param context - event context
     * @return FAST message template
     */
    
    private RPTFastMessageTemplate getOrCreateTemplate(IRPTEventContext context)
    {
        // Built once from the first record's context; the template and the encoder thread-locals
        // are assigned together here, before any encoding.
        if (null == this.template)
        {
          synchronized (this.requests)
          {
           if (null == this.template)
           {
        	// Assumes the event context is a RPTRecordEventContext; any other type throws
        	// ClassCastException.
        	IRPTRecordContext rc = ((RPTRecordEventContext) context).getRecordContext();
        	IRPTRecordContext lrc = null;
        	
        	IRPTEventContext ec = this.stateQuery.getPreferredEventContext();
    	    if (null != ec)
    	    {
    	    	lrc = ((RPTRecordEventExternalizationHelper)context.createEventExternalizationHelper(ec)).getRecordExternalizationHelper().getLimitedRecordContext();
    	    }
    	    
    	    final RPTFastMessageTemplate newTemplate = RPTFastMessageTemplateFactory.createReportTemplate(this.reportName + " - " + this.stateQuery.toString(), rc, lrc);
    	    
    		this.recordMessages = new ThreadLocal<IRPTFastEncoderRecordMessage>()
 	        {
 				@Override
 				protected IRPTFastEncoderRecordMessage initialValue()
 				{
 					return (IRPTFastEncoderRecordMessage) template.createEncoderRecordMessage();
 				}
 	        };
 	        
 	        this.updateMessages = new ThreadLocal<IRPTFastEncoderUpdateMessage>()
 	        {
 				@Override
 				protected IRPTFastEncoderUpdateMessage initialValue()
 				{
 					return (IRPTFastEncoderUpdateMessage) template.createEncoderUpdateMessage();
 				}
 	        };

 	        // use thread local session buffer
 	        List<IFastSessionHandle> sess = sessionBuffer.get();
 	        try
 	        {
	 	        // Collects attached sessions and every pending request's session without
	 	        // duplicates, so each registers the template exactly once.
	 	        synchronized (this.requests)
	 	        {
	 	        	if (!this.sessions.isEmpty())
	 	        	{
	 	                sess.addAll(this.sessions);
	 	        	}
	 	        	if (!this.requests.isEmpty())
	 	        	{
	 	 		     	for (RequestInfo ri : this.requests)
	 	 	            {
	 	 		     		if (null != ri.session_)
	 	 		     		{
		 	 		     		if (!sess.contains(ri.session_))
		 	 	                {
		 	 	                    sess.add(ri.session_);
		 	 	                }
	 	 		     		}
	 	 	            } 		     	
	 	        	}
	 		     	
	 		     	// register the template with all known sessions before any record is sent
	 		     	this.server.registerTemplate(newTemplate, sess);
	 		     	if (!this.requests.isEmpty())
	 		     	{
	 		        	for (RequestInfo ri : this.requests)
	 	 		        {
	 		        		if (null != ri.session_)
	 		        		{
			 		        	// Requests whose session just received the template must not
			 		        	// receive it again in processRecord.
			 		        	if (ri.isWaitingForTemplate_ && sess.contains(ri.session_))
			 		        	{
									ri.isWaitingForTemplate_ = false;
			 		        	}
	 		        		}
	 	 		        }
	 		 		}
	 	        } 
 	        }
 	        finally
 	        {
 	            sess.clear();
 	        }
 	        this.template = newTemplate;
           }
          }
        }


        return this.template;
    }

	/**
	 * Logs a report data feed disconnection.
	 */
    
    public void onReportDataFeedDisconnected()
    {
		GlobalSystem.getLogFacility().error().write("Report data feed disconnectd: " + toString());
    }
    
	/**
	 * Logs a report data feed reconnection.
	 */
    
    public void onReportDataFeedReconnected()
    {
		GlobalSystem.getLogFacility().warning().write("Report data feed reconnectd: " + toString());
    }

	/**
	 * Error handler.
	 */
    
    public void onError(RPTException exception)
    {
		GlobalSystem.getLogFacility().error().write(exception);
    }
	
	/**
	 * Pending state query request.
	 */
    
    protected class RequestInfo implements RPTReportSubscriptionQueue.IErrorHandler
    {
        protected final IRPTStateQuery query_;
        protected final IFastSessionHandle session_;
        protected final long requestId_;
        protected boolean isWaitingForTemplate_;

        public RequestInfo(IRPTStateQuery query, IFastSessionHandle session, long requestId)
        {
            this.query_ = query;
            this.session_ = session;
            this.requestId_ = requestId;
            // Captured at creation time: a session that is already attached has the template, so
            // it is not sent again.
            this.isWaitingForTemplate_ = !sessions.contains(session);
        }
        
        public final int hashCode()
        {
            // Hash uses only the request id, consistent with RequestInfo-to-RequestInfo equality.
            // Query and session equality are by identity.
            return (int) this.requestId_;
        }
        
        public final boolean equals(Object o)
        {
        	if (o instanceof IRPTStateQuery)
        	{
        		return this.query_ == o;
        	}
        	else if (o instanceof RequestInfo)
            {
                return this.requestId_ == ((RequestInfo)o).requestId_;
            }
        	else if (o instanceof IFastSessionHandle)
            {
        		return this.session_ == o;
            }
            
        	return false;
        }
        
        public final String toString()
        {
            return new StringBuilder("Sesssion=").append(this.session_.getIdentifier()).append(", request=").append(this.requestId_).append(", query=").append(this.query_).toString();
        }

        /**
         * Error handler.
         */
        
		@Override
		public void onError(RPTException exception)
		{
			try
			{
				GlobalSystem.getLogFacility().error().write(exception);
				server.sendReply(session_, requestId_, sourceId, true, exception.getMessage());
			}
			catch (Throwable t)
			{
				GlobalSystem.getLogFacility().error().write(t);
			}
			finally
			{
				// Runs even if sending the error reply fails, so a failed request never stays
				// queued.
				removeRequest(this);
			}
		}
    }
}
