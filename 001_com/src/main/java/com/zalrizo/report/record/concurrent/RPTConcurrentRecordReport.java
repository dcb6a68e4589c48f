/*
 * Keeps the report's records in a concurrent map keyed by record identifier and passes each
 * addition, update and removal to up to two record buffers, which deliver events to listeners
 * through two event sources. A listener that prefers no buffering goes to the unbuffered source
 * and a no-delay buffer, as does every listener when the spec has no buffered-records element.
 * Other listeners go to the buffered source and a buffer built from that element. Each buffer is
 * created and started when its first listener arrives, and stopped and dropped when its last
 * listener leaves. State requests flush the chosen buffer under its flush lock, or read the map
 * directly, and deliver the result as chunked state events.
 */
package com.zalrizo.report.record.concurrent;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElementSpec;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.table.IRPTTableField;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.query.IRPTTableRecordAcceptor;
import com.zalrizo.report.table.query.RPTTableRecordSetStateQuery;
import com.zalrizo.util.IFieldsMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclasses decide how one record turns into events through sendRecordWhileLocked. Record
 * storage, listener routing and buffer lifetime are handled here.
 */
public abstract class RPTConcurrentRecordReport<RECORD_TYPE extends IRPTRecord> extends
		RPTAbstractConcurrentReport {
	/**
	 * Spec returned by getSpec: the table spec, followed by the buffered-records spec when there
	 * is one, with meta info copied from the spec given to the constructor.
	 */
	private RPTChainReportSpec 									chainSpec;
	/**
	 * Keyed by record.getIdentifier(), so adding a record whose identifier is already present
	 * replaces the stored one.
	 */
	private ConcurrentHashMap<Object, RECORD_TYPE>				records;
	private RPTRecordContext 									recordContext;
	private RPTTableElementSpec									tableSpec;
	private IRPTEventContext 									eventContext;

	@Nullable
	private final RPTBufferedRecordsElementSpec					bufferedRecordsSpec;
	/**
	 * Null while no buffered listener is registered; set and cleared only in the synchronized
	 * addListener and removeListener.
	 */
	@Nullable
	private IRPTConcurrentRecordBuffer							buffer;
	/**
	 * Null while no unbuffered listener is registered; it is built with no buffered-records spec.
	 */
	@Nullable
	private IRPTConcurrentRecordBuffer							noDelayBuffer;

	/**
	 * When there is no buffered-records spec, this is the same object as unbufferedEventSource;
	 * fireRPTEvent and removeListener compare the two by identity to avoid handling that shared
	 * source twice.
	 */
	@Nonnull
	private final EventSource									bufferedEventSource;
	@Nonnull
	private final EventSource									unbufferedEventSource;

	public RPTConcurrentRecordReport(RPTChainReportSpec spec)
			throws RPTElementStructureException {
		RPTTableElementSpec spec1 = spec
				.findLastElementSpecOfClass(RPTTableElementSpec.class);
		tableSpec = spec1;
		records = new ConcurrentHashMap<Object, RECORD_TYPE>();
		// Called from the constructor, so an override runs before the fields of any subclass are
		// initialised.
		recordContext = createRecordContext(spec1);
		eventContext = new RPTRecordEventContext(recordContext);
		bufferedRecordsSpec = spec
				.findLastElementSpecOfClass(RPTBufferedRecordsElementSpec.class);

		bufferedEventSource = new EventSource();

		if (bufferedRecordsSpec != null) {
			chainSpec = new RPTChainReportSpec(spec.getReportName(),
					new IRPTElementSpec[] { spec1, bufferedRecordsSpec });
			unbufferedEventSource = new EventSource();
		} else {
			chainSpec = new RPTChainReportSpec(spec.getReportName(),
					new IRPTElementSpec[] { spec1 });
			// Sharing one object sends every listener to a single source when buffering is not
			// configured.
			unbufferedEventSource = bufferedEventSource;
		}
		chainSpec.setMetaInfo(spec);
	}

	/**
	 * Builds a type array parallel to the spec's field identifiers, in the same order. The first
	 * identifier with no registered field aborts the build with IllegalArgumentException.
	 */
	protected RPTRecordContext createRecordContext(RPTTableElementSpec spec) {
		Object[] fieldIdentifiers = spec.getFieldIdentifiers();
		int length = fieldIdentifiers.length;
		int[] types = new int[length];

		for (int i = 0; i < length; i++) {
			Object identifier = fieldIdentifiers[i];
			IRPTTableField field = spec.getFieldFactory().getField(identifier);
			if (field != null) {
				types[i] = field.getType();
			}
			else {
				throw new IllegalArgumentException("Field with identifier " + identifier + " is not registered");
			}
		}

		return new RPTRecordContext(fieldIdentifiers, types);
	}

	@Override
	public IRPTEventContext getEventContext() {
		return eventContext;
	}

	@Override
	public IRPTElementSpec getSpec() {
		return chainSpec;
	}

	@Override
	public boolean setSpec(IRPTElementSpec spec) {
		return false;
	}

	@Override
	public String getName() {
		return chainSpec.getReportName();
	}

	public RPTRecordContext getRecordContext() {
		return recordContext;
	}

	/**
	 * When there is no buffered spec both sources are the same object, so the event is fired
	 * through it only once.
	 */
	protected void fireRPTEvent(RPTEvent event) {
		unbufferedEventSource.fireRPTEvent(event);
		if (bufferedEventSource != unbufferedEventSource) {
			bufferedEventSource.fireRPTEvent(event);
		}
	}

	@SuppressWarnings("unchecked")
	public void addRecord(RECORD_TYPE record) {
		// Both active buffers see the record before it goes into the map.
		if (noDelayBuffer != null) {
			noDelayBuffer.addRecord(record);
		}
		if (buffer != null) {
			buffer.addRecord(record);
		}
		records.put(record.getIdentifier(), record);
	}

	public RECORD_TYPE getRecord(Object identifier) {
		return records.get(identifier);
	}

	/**
	 * Updates are only forwarded to the active buffers; the map entry is not replaced.
	 */
	public void updateRecord(IRPTRecordUpdate update) {
		if (noDelayBuffer != null) {
			noDelayBuffer.updateRecord(update);
		}
		if (buffer != null) {
			buffer.updateRecord(update);
		}
	}

	public void removeRecord(RECORD_TYPE record) {
		if (noDelayBuffer != null) {
			noDelayBuffer.removeRecord(record);
		}
		if (buffer != null) {
			buffer.removeRecord(record);
		}
		records.remove(record.getIdentifier());
	}

	/**
	 * Snapshot of the map values; with concurrent adds and removes it reflects the map at some
	 * point during the copy.
	 */
	protected Object[] getRecords() {
		return records.values().toArray();
	}

	public int getRecordCount() {
		return records.size();
	}

	public IFieldsMetaData getFieldsMetaData() {
		return tableSpec.getTableMetaData().getFieldsMetaData();
	}

	public RPTTableElementSpec getTableElementSpec() {
		return tableSpec;
	}

	@Override
	public void requestState(IRPTEventListener listener, IRPTStateQuery query)
			throws RPTIllegalListenerException, RPTAccessException {
		// Example: with a buffered-records spec and a query whose isNoBufferingPreferred() is
		// true, the no-delay buffer is used; with the same spec and any other query, the buffered
		// one is used. If the chosen buffer is null because it has no listeners yet, records are
		// read straight from the map.
		IRPTConcurrentRecordBuffer buffer = (bufferedRecordsSpec == null || 
				((query instanceof RPTAbstractStateQuery) && ((RPTAbstractStateQuery)query).isNoBufferingPreferred())) ? noDelayBuffer : this.buffer;
		if (buffer != null) {
			// The flush lock is held for the whole send, so other code that synchronises on the
			// same lock cannot interleave with this state delivery.
			synchronized (buffer.getFlushLock()) {
				sendStateEvents(listener, query, buffer.flushWhenStateIsRequested());
			}
		}
		else {
			sendStateEvents(listener, query, getRecords());
		}
	}

	/**
	 * Records are filtered by the query's acceptor only for table record-set queries. Events the
	 * subclass produces are collected through a stub listener and sent in chunks of 5000, followed
	 * by a tail event that is always sent. Example with one event per record: 12000 records give
	 * chunks of 5000 (flagged first), 5000 and a tail of 2000. Zero records give a single empty
	 * tail that is flagged both first and final.
	 */
	private void sendStateEvents(IRPTEventListener listener, IRPTStateQuery query, Object[] recordObjects) {
		RPTTableRecordSetStateQuery tableQuery = (query instanceof RPTTableRecordSetStateQuery) ? 
				(RPTTableRecordSetStateQuery)query : null;
		IRPTTableRecordAcceptor acceptor = (tableQuery != null) ? 
				tableQuery.getRecordAcceptor(getTableElementSpec()) : null;
		boolean first = true;
		final List<RPTEvent> eventList = new ArrayList<RPTEvent>();
		IRPTEventListener stubListener = new IRPTEventListener() {
			public void processEvent(RPTEvent event) {
				// A clone of each event is stored rather than the object the subclass passed in.
				eventList.add((RPTEvent)event.clone());
			}
		};
		for (Object recordObject : recordObjects) {
			@SuppressWarnings("unchecked")
			RECORD_TYPE record = (RECORD_TYPE)recordObject;
			if ((acceptor == null) || acceptor.acceptRecord(record)) {
				sendRecordWhileLocked(record, stubListener);
				if (tableQuery != null) {
					tableQuery.onRecordAcceptedForState(record);
				}
			}
			// Deliver the collected state in chunks of 5000 events
			if (eventList.size() == 5000) {
				RPTEvent[] events = eventList.toArray(new RPTEvent[eventList.size()]);
				eventList.clear();
				// The second flag is false for chunks and true only on the tail event sent after
				// the loop.
				RPTStateEvent stateEvent = new RPTStateEvent(this, events, query, first, false, false);
				if (first) {
					first = false;
				}
				listener.processEvent(stateEvent);
			}
		}

		RPTEvent[] events = eventList.toArray(new RPTEvent[eventList.size()]);
		listener.processEvent(new RPTStateEvent(this, events, query, first, true, false));
	}

	/**
	 * Called once for each accepted record during a state request, while the chosen buffer's flush
	 * lock is held if there is a buffer. It must pass its events to the given listener rather than
	 * firing them.
	 */
	protected abstract void sendRecordWhileLocked(IRPTRecord record, IRPTEventListener listener);

	/**
	 * Synchronized with removeListener so a buffer is created or torn down only once. The routing
	 * condition matches the buffer choice in requestState.
	 */
	@Override
	public synchronized void addListener(IRPTEventListener listener, IRPTStateQuery query)
			throws RPTAccessException, RPTIllegalListenerException {
		if (bufferedRecordsSpec == null || ((query instanceof RPTAbstractStateQuery)) && ((RPTAbstractStateQuery)query).isNoBufferingPreferred()) {
			unbufferedEventSource.addListener(listener, query);
			if (noDelayBuffer == null) {
				noDelayBuffer = new RPTConcurrentRecordNoDelayBuffer(null, 
						eventContext, this, unbufferedEventSource);
				noDelayBuffer.startSending();
			}
		} else {
			bufferedEventSource.addListener(listener, query);
			if (buffer == null) {
				buffer = new RPTConcurrentRecordBuffer(bufferedRecordsSpec, 
						eventContext, this, bufferedEventSource);
				// Sending starts only after the listener is registered, and only for the first
				// listener of this kind.
				buffer.startSending();
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public synchronized void removeListener(IRPTEventListener listener)
			throws RPTAccessException {
		// The identity check keeps a shared source from being handled here and then again below.
		if (bufferedEventSource != unbufferedEventSource && bufferedEventSource.containsListener(listener)) {
			bufferedEventSource.removeListener(listener);

			// When the last buffered listener leaves, the buffer is stopped and dropped, so the
			// next buffered listener gets a fresh one.
			if (bufferedEventSource.getListenerCount() <= 0) {
				if (buffer != null) {
					buffer.stopSending();
					buffer = null;
				}
			}
		}
		if (unbufferedEventSource.containsListener(listener)) {
			unbufferedEventSource.removeListener(listener);
			if (unbufferedEventSource.getListenerCount() <= 0) {
				if (noDelayBuffer != null) {
					noDelayBuffer.stopSending();
					noDelayBuffer = null;
				}
			}
		}
	}

	public int getListenerCount() {
		return bufferedEventSource.getListenerCount() + unbufferedEventSource.getListenerCount();
	}

	/**
	 * Both sources delegate state requests back to the report, and their extractor helper exposes
	 * the report rather than the source, so state always comes from this report's records.
	 */
	class EventSource extends RPTDefaultEventSource {
		@Override
		protected void fireRPTEvent(RPTEvent event) {
			super.fireRPTEvent(event);
		}
		@Override
		public synchronized void requestState(IRPTEventListener listener,
				IRPTStateQuery query) throws RPTIllegalListenerException,
				RPTAccessException {
			RPTConcurrentRecordReport.this.requestState(listener, query);
		}

		@Override
		protected IRPTStateExtractorHelper createExtractorHelper() {
			return new IRPTStateExtractorHelper() {
				public IRPTEventSource getEventSource() {
					return RPTConcurrentRecordReport.this;
				}
			};
		}
	}
}
