/*
 * Turns FAST messages from client sessions into record events on one report that must exist and be
 * local to this process, or the constructor throws IllegalStateException. Each message's record
 * action picks an update, insert or remove RPTRecordEvent, built with an event context cached per
 * thread and per template id, and passed to the report's processEvent. The adapter also counts
 * open sessions and, once the last one closes, asks the server to remove it.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.HashSet;
import java.util.Set;

public final class RPTFastReportServerAdapter extends RPTFastMessageProvider implements IRPTFastReportServerAdapter 
{
	
	/**
	 * One map per thread, so lookups and inserts of cached contexts need no locking.
	 */
	private final ThreadLocal<IntToObjectHashMap<IRPTEventContext>> eventContexts;

	/**
	 * HashSet is not thread-safe, so each access synchronizes on the set itself.
	 */
	private final Set<IFastSessionHandle> sessions;

	private final RPTFastServer server;
	
	private final IRPTReport report;
	
	private final String name;

	
	public RPTFastReportServerAdapter(final RPTFastServer server, String name, String managerName, String reportName) throws RPTAccessException
	{
		this.report = RPTUtilityFunctions.getReport(managerName, reportName);
		// Checked before isLocalReport, which reads the report and would fail on null.
		if (null == this.report)
		{
			final String proc = GlobalSystem.getProcessHandle();
            throw new IllegalStateException(new StringBuilder("Report [").append(reportName).append("] in manager [").append(managerName).append("] is unknown to process [").append(proc).append("].").toString());
		}
		
		if (!RPTUtilityFunctions.isLocalReport(this.report))
        {
            final String rep = this.report.getRuntimeInfo().getReportLocation(), proc = GlobalSystem.getProcessHandle();
            throw new IllegalStateException(new StringBuilder("Report [").append(reportName).append("] in manager [").append(managerName).append("] is local to process [").append(rep).append("] not to the local process [").append(proc).append("].").toString());
        }
		
		this.eventContexts = new ThreadLocal<IntToObjectHashMap<IRPTEventContext>>() 
		{
			protected final IntToObjectHashMap<IRPTEventContext> initialValue() 
			{
				return new IntToObjectHashMap<IRPTEventContext>();
			}
		};
		this.sessions = new HashSet<IFastSessionHandle>();

		this.server = server;
		this.name = name;
	}

	public final void onMessageReceived(IFastMessage message, IFastSessionHandle session) 
	{
		// Every message handed to this adapter is assumed to be a report decoder message; any
		// other type throws ClassCastException here.
		IRPTFastDecoderMessageToReport msg = (IRPTFastDecoderMessageToReport) message;
		// record actions: 3 update, 0 insert, 1 delete
		if (RPTRecordEvent.EVENT_RECORD_UPDATED == msg.getRecordAction())
		{
			IRPTRecordUpdate update = msg.getUpdate();

			IRPTEventContext eventContext = this.getEventContext(msg.getTemplate(), update.getRecordContext());
			
			this.report.processEvent(new RPTRecordEvent(this, eventContext, update, true));
		}
		else if (RPTRecordEvent.EVENT_RECORD_INSERTED == msg.getRecordAction())
		{
			IRPTRecord record = msg.getRecord();
			IRPTEventContext eventContext = this.getEventContext(msg.getTemplate(), record.getRecordContext());
			
			this.report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, record, true));
		}
		else if (RPTRecordEvent.EVENT_RECORD_REMOVED == msg.getRecordAction())
		{
			IRPTRecord record = msg.getRecord();
			IRPTEventContext eventContext = this.getEventContext(msg.getTemplate(), record.getRecordContext());
			
			this.report.processEvent(new RPTRecordEvent(this, eventContext, RPTRecordEvent.EVENT_RECORD_REMOVED, record, true));
		}
		else
		{
 			// Any action other than update, insert or remove is logged and dropped, so the report
 			// gets no event for it.
 			GlobalSystem.getLogFacility().error().write("RPTRecordEvent " + msg.getRecordAction() + " is not supported.");
		}
	}

	public final String getName() 
	{
		return this.name;
	}

	public final void onSessionOpened(IFastSessionHandle session) 
	{
		synchronized (this.sessions)
		{
			this.sessions.add(session);
		}
	}

	public final void onSessionClosed(IFastSessionHandle session) 
	{
		boolean cleanup = false;
		synchronized (this.sessions)
		{
			this.sessions.remove(session);
			if (sessions.isEmpty())
			{
				cleanup = true;
			}
		}
		
		// The decision is made under the lock but the server call runs after it is released.
		// Closing a session that was never opened also triggers removal if the set is then empty.
		if (cleanup)
		{
			this.server.removeReportAdapter(this);
		}
	}
	
	protected IRPTEventContext getEventContext(RPTFastReportAdapterMessageTemplate template, IRPTRecordContext recordContext)
	{
		// event contexts are cached per template id
		IntToObjectHashMap<IRPTEventContext> eventMap = this.eventContexts.get();
    	// The first record context seen for a template id on a thread is kept. Example: two
    	// messages with template id 7 on one thread both get the context built from the first
    	// message's record context.
    	IRPTEventContext eventContext = eventMap.get(template.getId());
    	if (null == eventContext)
    	{
    		eventContext = new RPTRecordEventContext(recordContext);
    		eventMap.put(template.getId(), eventContext);
    	}
    	
    	return eventContext;
	}
}
