/*
 * Turns report record events into IRPTRecordListener callbacks. Records are converted to utility
 * types through RPTRecordConverter. RPTClient wraps each client listener in one of these adapters.
 */
package com.zalrizo.report.api.impl;

import com.zalrizo.report.RPTException;
import com.zalrizo.report.api.IRPTRecordListener;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTAbstractRecordEventListener;
import com.zalrizo.report.record.RPTRecordEvent;

public class RPTRecordListenerAdapter extends RPTAbstractRecordEventListener
{
	private final IRPTRecordListener listener;

	public RPTRecordListenerAdapter(IRPTRecordListener listener)
	{
		super();
		this.listener = listener;
	}

	protected void processRecord(IRPTRecord record, int action)
	{
		// Inserts and removals map to add and remove callbacks. Any other action code is reported
		// as an update carrying every field of the record.
		switch (action)
		{
			case RPTRecordEvent.EVENT_RECORD_INSERTED: // record added
				listener.onRecordAdded(RPTRecordConverter.convertRecord(record));
				break;
			case RPTRecordEvent.EVENT_RECORD_REMOVED: // record removed
				listener.onRecordRemoved(RPTRecordConverter.convertRecord(record));
				break;
			default:
				listener.onRecordUpdated(RPTRecordConverter.convertRecordUpdate(record));
		}
	}

	protected void processRecordUpdate(IRPTRecordUpdate update)
	{
		listener.onRecordUpdated(RPTRecordConverter.convertRecordUpdate(update));
	}

	protected void onFilteredOut(IRPTRecord record)
	{
		listener.onRecordFilteredOut(RPTRecordConverter.convertRecord(record));
	}

	/**
	 * Feed status changes and errors are forwarded to the client listener without conversion.
	 */
	public void onReportDataFeedDisconnected()
	{
		listener.onRecordDataFeedDisconnected();
	}

	public void onReportDataFeedReconnected()
	{
		listener.onRecordDataFeedReconnected();
	}

	public void onError(RPTException cause)
	{
		listener.onError(cause);
	}

	protected void onInitialStateReceived()
	{
		listener.onInitialStateReceived();
	}
}
