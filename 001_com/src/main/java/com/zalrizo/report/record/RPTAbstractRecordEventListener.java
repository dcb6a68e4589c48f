/*
 * Base listener that takes raw report events and turns them into per-record callbacks for
 * subclasses. The synchronized processEvent sorts each event by type. Group events go through
 * RPTUtilityFunctions.processGroupEvent, bracketed by the state hooks. Buffered and single record
 * events are split into processRecord, processRecordUpdate or onFilteredOut calls. Events of any
 * other type are ignored, and every hook except the two abstract methods defaults to doing
 * nothing.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.IRPTReconnectableEventListener;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

/**
 * <code>RPTAbstractRecordEventListener</code> adapter which automatically processes 'group'-events and resolves buffered records
 * to 'ordinary' records.
 * 
 *
 */
public abstract class RPTAbstractRecordEventListener implements IRPTReconnectableEventListener {
	
	/**
	 * When false, filtered-out records are passed to processRecord with their action like any
	 * other record; when true, they go to onFilteredOut instead.
	 */
	protected boolean specialTreatmentForFilteredOutEvents_;

	public RPTAbstractRecordEventListener() {
	}
	
	public RPTAbstractRecordEventListener(boolean specialTreatmentForFilteredOutEvents) {
		specialTreatmentForFilteredOutEvents_ = specialTreatmentForFilteredOutEvents;
	}

	/**
	 * Synchronized, so subclass callbacks run for one event at a time on each listener instance.
	 */
	@Override
	public synchronized void processEvent(RPTEvent event) {
		if(event instanceof RPTGroupEvent){
			// A state event that is both first and last triggers both hooks: the first one before
			// the group is processed and the other after it.
			if(event instanceof RPTStateEvent && ((RPTStateEvent)event).isFirst())
				onFirstStateEventReceived();
			RPTUtilityFunctions.processGroupEvent(this, (RPTGroupEvent)event);
			if(event instanceof RPTStateEvent && ((RPTStateEvent)event).isLast())
				onInitialStateReceived();
		}
		else if(event instanceof RPTBufferedRecordsEvent){
			RPTBufferedRecordsEvent bufferedEvent = (RPTBufferedRecordsEvent)event;
			IRPTRecord[] records = bufferedEvent.getRecords();
			int[] actions = bufferedEvent.getActions();
			// The loop is driven by the actions array, so records must hold at least as many
			// entries as actions.
			for(int i=0;i<actions.length;i++){
				if(specialTreatmentForFilteredOutEvents_ && bufferedEvent.isRecordFilteredOutAt(i))
					onFilteredOut(records[i]);
				else
					processRecord(records[i], actions[i]);
			}
			// Record updates are handled only after all records of the same buffered event.
			IRPTRecordUpdate[] recordUpdates = ((RPTBufferedRecordsEvent)event).getRecordUpdates();
			for(int i=0;i<recordUpdates.length;i++)
				processRecordUpdate(recordUpdates[i]);
		}
		else if (event instanceof RPTRecordEvent) {
			int action = ((RPTRecordEvent) event).getAction() ;
			// action 3 carries a record update instead of a full record
			if(action != RPTRecordEvent.EVENT_RECORD_UPDATED){
				IRPTRecord newRecord = ((RPTRecordEvent) event).getNewRecord();
				if(specialTreatmentForFilteredOutEvents_ && ((RPTRecordEvent)event).isFilteredOut())
					onFilteredOut(newRecord);
				else
					processRecord(newRecord, action);
			}
			else
				processRecordUpdate(((RPTRecordEvent)event).getRecordUpdate());
		}
	}
	
	@Override
	public void onError(RPTException e){
		GlobalSystem.getLogFacility().error().write(e);
	}
	
	protected abstract void processRecord(IRPTRecord record, int action);
	
	protected abstract void processRecordUpdate(IRPTRecordUpdate recordUpdate);
	
	protected void onFilteredOut(IRPTRecord record){
		// nothing by default.
	}

	@Override
	public void onReportDataFeedDisconnected() {
		// nothing by default.
	}
	
	@Override
	public void onReportDataFeedReconnected(){
		// nothing by default.
	}
	
	protected void onInitialStateReceived(){}
	
	protected void onFirstStateEventReceived(){}
}
