package com.zalrizo.report.timeseries;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.OrderedMap;

import java.util.ArrayList;
import java.util.List;

/*
 * This element accepts RPTTimeSeriesRecordEvent and RPTBufferedRecordsEvent events and fires
 * RPTTimeSeriesRecordEvent events with exactly the same records. It keeps at most buffer size
 * records; when the buffer is full, the oldest record is deleted and a delete event is fired.
 **/

public class RPTTimeSeriesElement extends RPTAbstractElement {

	private static final IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {

		@Override
		public Class getElementClass() {
			return RPTTimeSeriesElement.class;
		}

		@Override
		public Class getElementSpecClass() {
			return RPTTimeSeriesElementSpec.class;
		}

		@Override
		public IRPTElement createReportElement(IRPTElementSpec spec)
		throws RPTReportCreationException {
			try {
				return new RPTTimeSeriesElement((RPTTimeSeriesElementSpec)spec);
			} catch(Exception e) {
				throw new RPTReportCreationException(e);
			}
		}
	};

	/**
	 * This map contains records keyed by record identifier, in arrival order.
	 * It will store maximum of buffer size records.
	 * */
	private OrderedMap records = new OrderedMap();
	
	/**
	 * It may be easy to consider recordEvent as event in time series, so we need not to store the full
	 * eventContext but only remember last one occurred.
	 * */
	private IRPTEventContext lastEventContext;

	public RPTTimeSeriesElement(RPTTimeSeriesElementSpec spec)
	throws RPTElementStructureException {
		super(spec);
	}

	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}

	
	@Override
	protected void applySpec(IRPTElementSpec spec) {
		ensureSizeIsCorrect();
	}

	@Override
	protected void clearState() {
		records.clear();
	}
	
	@Override
	protected void processSingleEvent(RPTEvent event) {
		if(event instanceof RPTTimeSeriesRecordEvent) {
			// Only single record events update the context later used for outgoing events.
			lastEventContext = event.getEventContext();
			RPTTimeSeriesRecordEvent recordEvent = (RPTTimeSeriesRecordEvent)event;
			processRecord((IRPTTimeSeriesRecord)recordEvent.getNewRecord(), recordEvent.getAction());			
		} else if(event instanceof RPTBufferedRecordsEvent) {
			RPTBufferedRecordsEvent recordsEvent = (RPTBufferedRecordsEvent)event;
			int[] recordActions = recordsEvent.getActions();
			IRPTRecord[] records = recordsEvent.getRecords();
			for (int i = 0; i < recordActions.length; i++) {
				// Buffered records that are not time series records are skipped silently.
				if (records[i] instanceof IRPTTimeSeriesRecord) {
					processRecord((IRPTTimeSeriesRecord)records[i], recordActions[i]);
				}
			}
		}
	}
	
	protected void processRecord(IRPTTimeSeriesRecord tableRecord, int action) {
		boolean fireRecordEvent = true;
		switch (action) {
		case RPTRecordEvent.EVENT_RECORD_REMOVED:
			// delete
			if(records.containsKey(tableRecord.getIdentifier())) {
				records.remove(tableRecord.getIdentifier());
			} else {
				fireRecordEvent = false;
			}
			break;
		case RPTRecordEvent.EVENT_RECORD_INSERTED:
		case RPTRecordEvent.EVENT_RECORD_CHANGED:
		case RPTRecordEvent.EVENT_RECORD_MOVED:
			// Evict only when adding a new id to a full buffer; replacing an existing id keeps the
			// size.
			if(records.size() == getBufferSize() && !records.containsKey(tableRecord.getIdentifier())) {
				IRPTTimeSeriesRecord deletedRecord = 
					(IRPTTimeSeriesRecord)records.remove(0);
				fireRPTEvent(
						new RPTTimeSeriesRecordEvent(this, getEventContext(),
								RPTRecordEvent.EVENT_RECORD_REMOVED,
								deletedRecord, false, true));
			}
			// An existing id keeps its position and gets the new record.
			records.put(tableRecord.getIdentifier(), tableRecord);
			break;
		default:
			GlobalSystem.getLogFacility().debug().
			write("Unsupported aciton: " + action + "; unprocessed record: " + tableRecord);
			fireRecordEvent = false;
			break;
		}
		
		if (fireRecordEvent) {
			fireRPTEvent(new RPTTimeSeriesRecordEvent(this, getEventContext(), action, tableRecord, false));
		}
	}
	
	protected int getBufferSize() {
		return ((RPTTimeSeriesElementSpec)spec_).getBufferSize();
	}
	
	@Override
	protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery stateQuery) {
		List list = new ArrayList(records.size());
		int numRecords = records.size();
		// State flow replays records oldest first as inserts (action 0).
		for(int i = 0; i < numRecords; i++) {	
			list.add(
					new RPTTimeSeriesRecordEvent(this, getEventContext(),
							RPTRecordEvent.EVENT_RECORD_INSERTED,
							(IRPTTimeSeriesRecord)records.get(i),
							true));
		}
		
		return RPTUtilityFunctions.convertEventsToStateEvents(this, stateQuery, list, true);
	}
	
	@Override
	protected IRPTEventContext createEventContext() {
		// The context is the one from the last RPTTimeSeriesRecordEvent and stays null until one
		// arrives.
		return lastEventContext;
	}

	protected void ensureSizeIsCorrect() {
		// applySpec may run from the superclass constructor before the records field is
		// initialised.
		if(records == null) {
			return;
		}
		// Shrinks to one below buffer size, leaving room for the next insert; a size of 0 or less
		// empties the buffer.
		while(records.size() >= getBufferSize()) {
			IRPTTimeSeriesRecord deletedRecord = (IRPTTimeSeriesRecord)records.remove(0);
			fireRPTEvent(new RPTTimeSeriesRecordEvent(this, getEventContext(), 
					RPTRecordEvent.EVENT_RECORD_REMOVED, deletedRecord, false));
		}
	}

	/**
	 * getsRecord by identifier.
	 * */
	public IRPTTimeSeriesRecord getRecordById(Object identifier) {
		return (IRPTTimeSeriesRecord)records.get(identifier);
	}


	/**
	 * Gets number of records in ordered map.
	 * */
	public int getRecordCount() {
		return records.size();
	}

	/**
	 * Gets records by index from ordered map.
	 * */
	public IRPTTimeSeriesRecord getRecordAt(int index) {
		return (IRPTTimeSeriesRecord)records.get(index);
	}

	
	/**
	 * Gets copy of records in ordered map as array; if performance is needed,
	 * use getRecordAt(...) instead
	 * */
	public IRPTTimeSeriesRecord[] getAllRecords() {
		return (IRPTTimeSeriesRecord[])records.valueArray(
				new IRPTTimeSeriesRecord[records.size()]);
	}
	
	/**
	 * Gets identifiers of records in ordered map as array; if performance is needed,
	 * use getRecordAt(...) instead
	 * */
	public Object[] getAllRecordIds(){
		return records.keyArray();
	}
	
	public int indexOfRecord(Object recordId) {
		return records.indexOfKey(recordId);
	}

}
