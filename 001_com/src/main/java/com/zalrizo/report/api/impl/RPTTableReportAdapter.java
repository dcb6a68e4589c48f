/*
 * Turns table record operations into report events and hands them to a report listener looked up
 * by manager and report name. connect() must run before any record call, because the listener
 * stays null until then and again after disconnect(). Each event carries this adapter as source
 * and one shared event context. Records and updates pass through unchanged but must already
 * implement the report record interfaces.
 */
package com.zalrizo.report.api.impl;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.api.IRPTTableReportAdapter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.system.RPTSystem;
import com.zalrizo.util.IRecord;
import com.zalrizo.util.IRecordUpdate;

/**
 * Implementation of {@link IRPTTableReportAdapter} interface API adapter.<br> 
 * Implementation wraps {@link IRPTEventListener} interface to custom API.
 */
public class RPTTableReportAdapter implements IRPTTableReportAdapter {
	private final String managerName;
	private final String reportName;
	/**
	 * Built once from the constructor's record context; removeRecord reads that context back to
	 * wrap raw objects.
	 */
	private final RPTRecordEventContext recordEventContext;
	private IRPTEventListener report;

	public RPTTableReportAdapter(String managerName, String reportName, IRPTRecordContext context) {
		this.managerName = managerName;
		this.reportName = reportName;
		recordEventContext = new RPTRecordEventContext(context);
	}

	@Override
	public String getName(){
		return reportName;
	}
	
	@Override
	public void connect() throws RPTException {
		// Replaces any earlier listener, so calling connect again rebinds to whatever report the
		// manager returns now.
		report = RPTSystem.getReportManager(managerName).getReport(reportName);		
	}
	
	@Override
	public void disconnect() throws RPTException {
		report = null;		
	}

	@Override
	public void addRecord(IRecord record) throws RPTException {
		// 0 - record addition
		RPTRecordEvent event = new RPTRecordEvent(this, recordEventContext, RPTRecordEvent.EVENT_RECORD_INSERTED, toRPTRecord(record), true);
		report.processEvent(event);
		
	}

	@Override
	public void updateRecord(IRecordUpdate update) throws RPTException {
		// No event-type constant is passed here, unlike for insert and remove.
		RPTRecordEvent event = new RPTRecordEvent(this, recordEventContext, toRPTRecordUpdate(update), true);
		report.processEvent(event);	
	}

	@Override
	public void removeRecord(Object record) throws RPTException {
		// Any plain object is accepted and wrapped with the record context, unlike addRecord,
		// which needs a ready report record.
		RPTDefaultRecord rptRecord = new RPTDefaultRecord(record, recordEventContext.getRecordContext());
		// 1 - record removal
		RPTRecordEvent event = new RPTRecordEvent(this, recordEventContext, RPTRecordEvent.EVENT_RECORD_REMOVED, rptRecord, true);
		report.processEvent(event);	
	}

	@Override
	public void removeAllRecords() throws RPTException {
		// Clearing is sent as one flush event, not as a removal per record.
		RPTFlushEvent event = new RPTFlushEvent(this);
		report.processEvent(event);	
	}

	private static IRPTRecord toRPTRecord(IRecord record) {
		// Only narrows the type and never converts; a null record fails this test and then throws
		// NullPointerException at getClass.
		if (record instanceof IRPTRecord) {
			return (IRPTRecord) record;
		} else {
			throw new UnsupportedOperationException(record.getClass().getName());
		}
	}

	private static IRPTRecordUpdate toRPTRecordUpdate(IRecordUpdate update) {
		// Same narrowing rule as toRPTRecord, applied to updates.
		if (update instanceof IRPTRecordUpdate) {
			return (IRPTRecordUpdate) update;
		} else {
			throw new UnsupportedOperationException(update.getClass().getName());
		}
	}
}
