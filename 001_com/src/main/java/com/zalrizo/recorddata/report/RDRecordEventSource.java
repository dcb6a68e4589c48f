package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.record.RPTEmptyRecord;
import com.zalrizo.report.record.RPTRecordEvent;

/**
 * This is an event source that works directly with {@link RDSource}.
 * It listens to its events and passes them to its listeners.
 */
public class RDRecordEventSource extends RPTDefaultEventSource implements IRDSourceListener {
	protected RDSource source_;

	/**
	 * Constructor.
	 */
	public RDRecordEventSource(RDSourceSpec sourceSpec) {
		// The source is created from the spec and reports back to this object, so its events reach
		// this source's listeners.
		source_ = sourceSpec.createRecordDataSource();
		source_.setSourceListener(this);
	}

	/**
	 * Gets the source spec.
	 */
	public RDSourceSpec getSpec() {
		return source_.getSpec();
	}

	/**
	 * Initializes the associated data source.
	 */
	public void initialize() {
		source_.initialize();
	}

	/**
	 * Modifies the source spec.
	 * It passes implementation to some specific methods of connected {@link RDSource}.
	 *
	 * @param newSpec Spec to modify.
	 * @return returns true if modified spec was processed successfully. Otherwise return false.
	 */
	public boolean processModify(RDSourceSpec newSpec) {
		return source_.processModify(newSpec, false);
	}

	/**
	 * Terminates source.
	 */
	public void terminate() {
		// After terminate source_ is null, so any other method called later fails with a
		// NullPointerException; terminate itself may be called again.
		if (null != source_) {
			source_.terminate();
			source_ = null;
		}
	}

	/**
	 * Subscribes to a new record name.
	 */
	public void subscribe(String recordName) {
		source_.subscribe(recordName);
	}

	/**
	 * Subscribes to a new record name with optional synchronization support.
	 */
	public void subscribe(String recordName, boolean synced) {
		source_.subscribe(recordName, synced);
	}

	/**
	 * Unsubscribes from an existing record name.
	 */
	public void unsubscribe(String recordName) {
		source_.unsubscribe(recordName);
	}

	/**
	 * Signals that a particular name is removed from the subscription list.
	 */
	public void onUnsubscribeComplete(String recordName) {
		// Event type 1 carries an empty record holding only the name, which tells listeners that
		// the name was removed.
		fireRPTEvent(new RPTRecordEvent(this, RPTRecordEvent.EVENT_RECORD_REMOVED, new RPTEmptyRecord(recordName),false));
	}

	/**
	 * Processes an existing record.
	 */
	public void processRecord(IRDRecord record) {
		// Event type 2 carries the record itself as an update.
		fireRPTEvent(new RPTRecordEvent(this, RPTRecordEvent.EVENT_RECORD_CHANGED, record, false));
	}

	/**
	 * Gets the record data source of this event source.
	 */
	public RDSource getRecordSource() {
		return source_;
	}
}
