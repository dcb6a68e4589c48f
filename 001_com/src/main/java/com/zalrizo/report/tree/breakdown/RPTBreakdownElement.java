/*
 * Fans each incoming record event out into one event per breakdown kind, each carrying a copy of
 * the record with an extra leading field that holds the kind and an identifier prefixed by it.
 * Events reach processEvent, which times them and hands them to the inner EventProcessor. The
 * processor builds a widened field context once and converts records and updates into the local
 * Record and Update subclasses, whose identifiers can be reset. It sends the results through the
 * overridden fireRPTEvent, which records fire durations, and passes group and flush events on
 * after the record handling.
 */
package com.zalrizo.report.tree.breakdown;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.RPTSimpleEventSource;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;

/**
 * This class implements breakdown functionality.
 * It's capable of catching RPTRecordEvent and convert it
 * into set of records created by following rules:
 * Source record is duplicated by breakdownKinds.length times.
 * Each duplicate receives one of breakdownKinds entry in the field breakdowByFieldName;
 * @see RPTBreakdownElementSpec for specification construction
 */
public class RPTBreakdownElement extends RPTSimpleEventSource implements IRPTElement 
{
	/**
	 * Singleton element creator
	 */
	private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {
		public Class getElementClass() {
			return RPTBreakdownElement.class;
		}
		public Class getElementSpecClass() {
			return RPTBreakdownElementSpec.class;
		}
		// Casts the given spec, so a spec of any other class fails with ClassCastException.
		public IRPTElement createReportElement(IRPTElementSpec obj) {
			return new RPTBreakdownElement((RPTBreakdownElementSpec)obj);
		}		
	};
	
	private RPTBreakdownElementSpec spec;
	private EventProcessor eventProcessor;
	private RPTDefaultElementStats statistics;

	// is used for time measuring
	private long lastFireDuration = 0;
	
	public RPTBreakdownElement() {
		eventProcessor = new EventProcessor();
		statistics = new RPTDefaultElementStats();
	}
	
	public RPTBreakdownElement(RPTBreakdownElementSpec spec) {
		this();
		setSpec(spec);
	}

	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}
	
	public synchronized IRPTElementSpec getSpec() {
		return spec;
	}
	
	public IRPTElementStats getStatistics() {
		return statistics;
	}

	/**
	 * The cast throws ClassCastException for another spec type before anything changes, while a
	 * null spec is accepted and clears the class name in the statistics. A flush event goes
	 * downstream before the statistics are updated, and the result is always true.
	 */
	public synchronized boolean setSpec(IRPTElementSpec spec) {
		this.spec = (RPTBreakdownElementSpec)spec;
		fireRPTEvent(new RPTFlushEvent(this));
		statistics.setElementClass(spec != null ? spec.getClass().getName() : null);
		statistics.setElementType(RPTElementTypeRegistry.getInstance().getElementType(spec));
		return true;
	}

	public synchronized void processEvent(RPTEvent event) {
		// diagnostics
		if (GlobalSystem.getDiagnosticsCenter()!=null && 
				GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this))
			GlobalSystem.getLogFacility().debug().write(RPTUtilityFunctions.getDiagnosticMessageAboutEventProcessing(this,event),
					GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());

		// Timing is sampled once per event. When it is on, the span is reported together with the
		// most recent fire duration set in fireRPTEvent, which keeps its old value if this event
		// fires nothing and is not updated at all while timing is off.
		boolean saveTimings = statistics.isTimeStatisticsEnabled();
		long processingBegin = saveTimings ? System.currentTimeMillis() : -1;
		eventProcessor.processEvent(event);
		if (saveTimings) {
			long processingEnd = System.currentTimeMillis();
			statistics.addEventProcessingTime(processingBegin,processingEnd,lastFireDuration >= 0 ? lastFireDuration : 0);
		}
		
	}

	/**
	 * Every outgoing event passes through here, so each fire is timed and counted while time
	 * statistics are enabled.
	 */
	protected void fireRPTEvent(RPTEvent evt) {
		if (statistics.isTimeStatisticsEnabled()) {
			long fireBegin = System.currentTimeMillis();
			super.fireRPTEvent(evt);
			lastFireDuration = System.currentTimeMillis() - fireBegin;
			statistics.addFiredEventCount(lastFireDuration, 1);
		} else
			super.fireRPTEvent(evt);
	}
	
	/**
	 * Internal class for processing of the events
	 */
	private class EventProcessor {
		
		private IRPTRecordContext recordContext;
		private RPTRecordEventContext recordEventContext;
		
		public EventProcessor() {
		}

		/**
		 * Main function of this class
		 */
		public void processEvent(RPTEvent evt) {
			// Targeting events pass through unchanged. Buffered events are tested before plain
			// record events, so an event matching both types is handled only as buffered.
			if (evt instanceof RPTTargetingRecordEvent) {
				fireRPTEvent(evt);
			} else if (evt instanceof RPTBufferedRecordsEvent) {
				processBufferedRecordsEvent((RPTBufferedRecordsEvent)evt);
			} else if (evt instanceof RPTRecordEvent) {
				processRecordEvent((RPTRecordEvent) evt);
			}
			// This second chain runs independently of the first, so one event can be both
			// converted above and handled as a group or flush event. A flush is answered with a
			// fresh flush event naming this element as its source.
			if (evt instanceof RPTGroupEvent) {
				RPTUtilityFunctions.processGroupEvent(RPTBreakdownElement.this,(RPTGroupEvent) evt);
			} else if (evt instanceof RPTFlushEvent) {
				fireRPTEvent(new RPTFlushEvent(RPTBreakdownElement.this));
			}
		}

		protected void processBufferedRecordsEvent(RPTBufferedRecordsEvent evt) {
			// The cast assumes the incoming event context is an RPTRecordEventContext.
			initRecordContext(((RPTRecordEventContext) evt.getEventContext()).getRecordContext());

			IRPTRecord[] records = evt.getRecords();
			IRPTRecordUpdate[] recs = evt.getRecordUpdates();
			
			Record[] outgoingRecords = new Record[records.length]; 
			for (int i = 0; i < outgoingRecords.length; i++)
				outgoingRecords[i] = convertRecord(records[i]);

			Update[] outgoingUpdates = new Update[recs.length]; 
			for (int i = 0; i < outgoingUpdates.length; i++)
				outgoingUpdates[i] = convertRecordUpdate(recs[i]);

			// One event wraps these arrays, and the loop below refills the same records and
			// updates before each fire, so each fire carries the current kind's values. With kinds
			// A and B and a record id 7, the first fire has field 0 "A" and id "A7", the second
			// "B" and "B7". Empty kinds fire nothing.
			RPTBufferedRecordsEvent resEvent = new RPTBufferedRecordsEvent(RPTBreakdownElement.this, recordEventContext, outgoingRecords, evt.getActions(), outgoingUpdates, true);
			
			for (String sr : spec.getBreakdownKinds()) {
				for (int i = 0; i < outgoingRecords.length; i++) {
					outgoingRecords[i].setStringFieldValueAt(sr,0);
					outgoingRecords[i].setIdentifier(prefixIdentifier(records[i].getIdentifier(),sr));
				}
				for (int i = 0; i < outgoingUpdates.length; i++) {
					outgoingUpdates[i].setIdentifier(prefixIdentifier(recs[i].getIdentifier(),sr));
				}
				fireRPTEvent(resEvent);
			}
		}

		protected void processRecordEvent(RPTRecordEvent evt) {
			initRecordContext(((RPTRecordEventContext) evt.getEventContext()).getRecordContext());
			// A new record takes priority, and the update is converted only when the record is
			// null, so exactly one of rec and upd is non-null.
			Record rec = evt.getNewRecord() != null ? convertRecord(evt.getNewRecord()) : null;			
			Update upd = rec == null ? convertRecordUpdate(evt.getRecordUpdate()) : null;			
			
			RPTRecordEvent resRecEvent = rec != null ? 
					new RPTRecordEvent(RPTBreakdownElement.this, evt.getAction(), rec, true) :
					new RPTRecordEvent(RPTBreakdownElement.this, upd, true);
			for (String sr : spec.getBreakdownKinds()) {				
				// The prefix is applied to the source event's identifier, not the converted
				// object's, so kinds do not pile up across iterations.
				Object id = prefixIdentifier(evt.getRecordIdentifier(),sr);
				if (rec != null) {
					rec.setStringFieldValueAt(sr,0);
					rec.setIdentifier(id);
				} else
					upd.setIdentifier(id);
				fireRPTEvent(resRecEvent);
			}
		}
		
		protected Record convertRecord(IRPTRecord rec) {
			Record res = new Record(recordContext);
			// Starting the loop at 1 leaves field 0 for the kind. Each widened field i is filled
			// from source field i-1, with its type read from the widened context.
			int numOfFields = recordContext.getNumericFieldCount() + recordContext.getStringFieldCount(); 
			for (int i = 1; i < numOfFields; i++) {
				if (recordContext.isFieldNumericAt(i))
					res.setNumericFieldValueAt(rec.getNumericFieldValueAt(i-1), i);
				else
					res.setStringFieldValueAt(rec.getStringFieldValueAt(i-1), i);
			}			
			return res;
		}

		protected Update convertRecordUpdate(IRPTRecordUpdate rec) {
			return new Update(rec);
		}
		
		/**
		 * Builds the context only on the first call, with field 0 named by the spec's breakdown
		 * field name and every source field identifier and type shifted up by one. Later record
		 * contexts are ignored, and the field name comes from the spec in use at that first call.
		 */
		private void initRecordContext(IRPTRecordContext ctx) {
			if (recordContext == null) {
				int numOfFields = ctx.getNumericFieldCount() + ctx.getStringFieldCount(); 
				Object[] fieldIds = new Object[numOfFields+1];
				int[] fieldTypes = new int[numOfFields+1];
				fieldIds[0] = spec.getBreakdownByFieldName();
				// type code of the added breakdown field
				fieldTypes[0] = 3;
				for (int i = 0; i < numOfFields; i++) {
					fieldIds[i+1] = ctx.getFieldIdentifierAt(i);
					fieldTypes[i+1] = ctx.getFieldTypeAt(i);
				}
				recordContext = new RPTRecordContext(fieldIds,fieldTypes);
				recordEventContext = new RPTRecordEventContext(recordContext);
			}
		}
		
		/**
		 * Plain string concatenation of the kind before the identifier, so kind "north" with id 15
		 * gives "north15".
		 */
		private Object prefixIdentifier(Object identifier, String additionalPart) {
			return additionalPart+identifier;
		}
	}

	/**
	 * Makes setIdentifier public so the processor can reassign the identifier for each kind.
	 */
	private static class Record extends RPTDefaultRecord {
		private static final long serialVersionUID = 1L;

		public Record() {
			super();
		}
		public Record(IRPTRecordContext ctx) {
			super("",ctx);
		}
		public void setIdentifier(Object id) {
			super.setIdentifier(id);
		}
	}
	
	/**
	 * Built as a copy of the incoming update, with setIdentifier made public for per-kind
	 * reassignment.
	 */
	private static class Update extends RPTDefaultRecordUpdate {
		private static final long serialVersionUID = 1L;
		public Update(IRPTRecordUpdate upd) {
			super(upd);
		}
		public void setIdentifier(Object id) {
			super.setIdentifier(id);
		}
	}

}
