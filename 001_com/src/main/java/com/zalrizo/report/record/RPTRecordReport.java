/*
 * Keeps a table of records keyed by identifier, built from incoming report events, and
 * re-publishes each change as its own event with this report as source. processCustomEvent sends
 * each incoming event by type to a handler. The record handlers change the map through addRecord,
 * removeRecord and updateRecord, then call fireRPTEvent. While a state block opened by
 * processStateEvent is active, fireRPTEvent wraps record-level events in a state event. With a
 * stateless spec nothing is stored and record events are forwarded without keeping any row.
 * createFullStateEventFlow replays the stored table as insert events when a full state query is
 * answered.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTAbstractReport;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RPTRecordReport
extends
	RPTAbstractReport
implements
	IRPTRecordHolder
{
	/**
	 * createReportElement casts the spec, so a spec of another class fails with a
	 * ClassCastException before setSpec is reached.
	 */
	private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {
		@Override
		public Class getElementClass() {
			return RPTRecordReport.class;
		}
		@Override
		public Class getElementSpecClass() {
			return RPTRecordReportSpec.class;
		}
		@Override
		public IRPTElement createReportElement(IRPTElementSpec reportSpec) throws RPTReportCreationException {
			return new RPTRecordReport((RPTRecordReportSpec)reportSpec);
		}
	};
	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}
	
	/**
	 * LinkedHashMap keeps first-insertion order, and putting a record under an existing key leaves
	 * its position unchanged, so iteration and the full-state replay follow the order in which
	 * identifiers first arrived.
	 */
	private Map<Object, IRPTRecord> records = new LinkedHashMap<>();
	private RPTRecordReportSpec spec;
	/**
	 * Set between the first and last event of an incoming state sequence; fireRPTEvent reads it to
	 * decide whether to wrap record events.
	 */
	private boolean inStateBlock;
	
	/**
	 * The spec goes through setSpec so that the same type check and stateless clearing apply here
	 * as for later spec changes.
	 */
	public RPTRecordReport(String reportName, boolean stateless) {
		this.setSpec(new RPTRecordReportSpec(reportName, stateless));
	}
	public RPTRecordReport(RPTRecordReportSpec reportSpec) {
		this.setSpec(reportSpec);
	}
	
	@Override
	public String getName() {
		return spec.getReportName();
	}
	
	@Override
	public IRPTElementSpec getSpec() {
		return spec;
	}
	
	@Override
	public boolean setSpec(IRPTElementSpec reportSpec) {
		// A null spec also fails instanceof and so ends in the exception. Switching to a stateless
		// spec discards every stored record, while a stateful one keeps the current table.
		if( reportSpec instanceof RPTRecordReportSpec ) {
			spec = (RPTRecordReportSpec)reportSpec;
			if( spec.isStateless() ) {
				this.clearRecords();
			}
			return true;
		} else {
			throw new IllegalArgumentException( "Specification must not be null and have to be an instance of " + RPTRecordReportSpec.class );
		}
	}
	
	@Override
	protected RPTStateEvent[] createFullStateEventFlow( RPTCompleteStateQuery completeStateQuery) {
		// A stateless report has no rows to replay, so the answer is a single state event built
		// from the query alone.
		if( spec.isStateless() ) {
			return new RPTStateEvent[] { new RPTStateEvent(this, completeStateQuery) };
		} else {
			// Each stored record, in map order, becomes an insert event; the helper then turns the
			// list into the state events returned for the query.
			List recordEvents = new ArrayList<>( this.getRecordCount() );
			Iterator<IRPTRecord> iter = records.values().iterator();
			while( iter.hasNext() ) {
				IRPTRecord record = iter.next();
				recordEvents.add( new RPTRecordEvent(this, new RPTRecordEventContext(record.getRecordContext()), RPTRecordEvent.EVENT_RECORD_INSERTED, record, false) );
			}
			return RPTUtilityFunctions.convertEventsToStateEvents(this, completeStateQuery, recordEvents, false);
		}
	}
	
	@Override
	public void processCustomEvent(RPTEvent event) {
		// Types are tested in this order and only the first match is handled; an event of any
		// other type is neither processed nor forwarded.
		if( event instanceof RPTRecordEvent ) {
			processRecordEvent( (RPTRecordEvent)event );
		} else if( event instanceof RPTStateEvent ) {
			processStateEvent( (RPTStateEvent)event );
		} else if( event instanceof RPTGroupEvent ) {
			processGroupEvent( (RPTGroupEvent)event );
		} else if( event instanceof RPTFlushEvent ) {
			processFlushEvent( (RPTFlushEvent)event );
		} else if( event instanceof RPTBufferedRecordsEvent ) {
			processBufferedEvent( (RPTBufferedRecordsEvent)event );
		}
	}
	
	protected void processRecordEvent( RPTRecordEvent event ) {
		// Removals and updates are re-fired only when the identifier is already stored; an unknown
		// identifier is dropped without an event. Every other action goes to processRecord, which
		// decides between insert and change itself.
		if( !spec.isStateless() ) {
			if( event.getAction() == RPTRecordEvent.EVENT_RECORD_REMOVED ) {
				IRPTRecord record = removeRecord( event.getRecordIdentifier() );
				if( record != null ) { 
					this.fireRPTEvent( new RPTRecordEvent(this, new RPTRecordEventContext(record.getRecordContext()), RPTRecordEvent.EVENT_RECORD_REMOVED, record, false) );
				}
			} else if( event.getAction() == RPTRecordEvent.EVENT_RECORD_UPDATED ) {
				IRPTRecordUpdate recordUpdate = event.getRecordUpdate();
				IRPTRecord updatedRecord = updateRecord( event.getRecordIdentifier(), recordUpdate );
				if( updatedRecord != null ) {
					// The outgoing event carries the original update object and its volatility
					// flag, paired with the context of the record now held.
					this.fireRPTEvent( new RPTRecordEvent(this, new RPTRecordEventContext(updatedRecord.getRecordContext()), recordUpdate, event.isEventDataVolatile()) );
				}
			} else {
				processRecord(event.getNewRecord(), event.isPotentiallyMoved());
			}
		} else {
			this.fireRPTEvent(event);
		}
	}
	
	@Override
	protected void processStateEvent( RPTStateEvent event ) {
		// A flushing state sequence replaces the whole table, so the records are cleared before
		// the group contents add them again.
		if( event.isFlushing() ) {
			clearRecords();
		}
		
		// The opening marker is fired before inStateBlock is set, and the closing marker after it
		// is cleared. Record events produced in between by processGroupEvent are wrapped by
		// fireRPTEvent. An event that is both first and last gets both markers around its content.
		if( event.isFirst() ) {
			this.fireRPTEvent(new RPTStateEvent(this, new RPTGroupEvent[0], null, true, false, event.isFlushing(), false));
			inStateBlock = true;
		}
		
		processGroupEvent( event );
		
		if( event.isLast() ) {
			inStateBlock = false;
			this.fireRPTEvent( new RPTStateEvent(this, new RPTGroupEvent[0], null, false, true, event.isFlushing(), false) );
		}
	}
	
	protected void processGroupEvent( RPTGroupEvent event ) {
		RPTUtilityFunctions.processGroupEvent(this, event);
	}
	
	protected void processFlushEvent( RPTFlushEvent event ) {
		clearRecords();
		fireRPTEvent( new RPTFlushEvent(this) );
	}
	
	protected void processBufferedEvent( RPTBufferedRecordsEvent event ) {
		// The three arrays are read in parallel by index, so actions, and recordUpdates when
		// present, must be at least as long as records. Null entries are skipped. Known actions
		// change the map without any per-record event; only the default case goes through
		// processRecord and fires one. The batch itself is then forwarded once.
		IRPTRecord[] records = event.getRecords();
		IRPTRecordUpdate[] recordUpdates = event.getRecordUpdates();
		int[] actions = event.getActions();
		for( int i = 0, n = records.length; i < n; ++i ) {
			IRPTRecord record = records[i];
			if( record != null && !spec.isStateless() ) {
				int action = actions[i];
				switch( action ) {
					case RPTRecordEvent.EVENT_RECORD_INSERTED:
					case RPTRecordEvent.EVENT_RECORD_CHANGED:
					case RPTRecordEvent.EVENT_RECORD_MOVED:
						this.addRecord(record);
						break;
					case RPTRecordEvent.EVENT_RECORD_REMOVED:
						this.removeRecord( record.getIdentifier() );
						break;
					case RPTRecordEvent.EVENT_RECORD_UPDATED:
						// Without an update array, an UPDATED entry leaves the stored record as it
						// is.
						if( recordUpdates != null ) {
							this.updateRecord( record.getIdentifier(), recordUpdates[i] );
						}
						break;
					default:
						processRecord(record);
						break;
				}
			}
		}
		fireRPTEvent( event );
	}
	
	public void processRecord( IRPTRecord record ) {
		processRecord( record, false );
	}
	
	public void processRecord( IRPTRecord record, boolean wasMoved ) {
		if( !spec.isStateless() ) {
			// The key must be tested before addRecord overwrites it. The first arrival of
			// identifier 5 fires INSERTED; a second arrival of 5 fires CHANGED, or MOVED when
			// wasMoved is true.
			boolean isUpdate = records.containsKey( record.getIdentifier() );
			addRecord( record );
			if( !isUpdate ) {
				this.fireRPTEvent( new RPTRecordEvent(this, new RPTRecordEventContext(record.getRecordContext()), RPTRecordEvent.EVENT_RECORD_INSERTED, record, false) );
			} else {
				this.fireRPTEvent( new RPTRecordEvent(this, new RPTRecordEventContext(record.getRecordContext()), 
						wasMoved ? RPTRecordEvent.EVENT_RECORD_MOVED : RPTRecordEvent.EVENT_RECORD_CHANGED, record, false) );
			}
		} else {
			// With no table there is no way to tell a new record from a known one, so the
			// stateless path never reports an insert.
			this.fireRPTEvent( new RPTRecordEvent(this, new RPTRecordEventContext(record.getRecordContext()), 
					wasMoved ? RPTRecordEvent.EVENT_RECORD_MOVED : RPTRecordEvent.EVENT_RECORD_CHANGED, record, false) );
		}
	}
		
	@Override
	protected void fireRPTEvent( RPTEvent event ) {
		// The event becomes an intermediate state event, neither first nor last, so listeners see
		// it as part of the running state sequence. The source is taken from the wrapped event.
		if( inStateBlock && (event instanceof RPTRecordEvent
				|| event instanceof RPTBufferedRecordsEvent) ) {
			event = new RPTStateEvent(event.getSource(), new RPTEvent[] { event }, null, false, false, false);
		}
		super.fireRPTEvent(event);
	}

	@Override
	public int getRecordCount() {
		return records.size();
	}

	@Override
	public Iterator<IRPTRecord> iterator() {
		return records.values().iterator();
	}
	
	public IRPTRecord getRecord(Object recordIdentifier) {
		return records.get(recordIdentifier);
	}
	
	protected IRPTRecord removeRecord( Object recordIdentifier ) {
		return records.remove(recordIdentifier);
	}
	
	protected IRPTRecord updateRecord( Object recordIdenfifier, IRPTRecordUpdate recordUpdate ) {
		// A stored record that is not an RPTDefaultRecord is wrapped in one and stored again
		// through addRecord, because field values are changed only through updateFieldValues.
		// Returns the record now stored, or null when the identifier is unknown.
		IRPTRecord record = records.get(recordIdenfifier);
		if( record != null ) {
			if( ! (record instanceof RPTDefaultRecord) ) {
				record = new RPTDefaultRecord(record);
				addRecord(record);
			}
			((RPTDefaultRecord)record).updateFieldValues(recordUpdate);
			return record;
		} else {
			return null;
		}
	}
	
	protected void addRecord( IRPTRecord record ) {
		records.put(record.getIdentifier(), record);
	}
	
	protected void clearRecords() {
		records.clear();
	}
	
}
