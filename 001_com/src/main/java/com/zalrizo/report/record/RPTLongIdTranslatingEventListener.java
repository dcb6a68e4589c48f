package com.zalrizo.report.record;

import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.ObjectToLongHashMap;

/**
 * This is an utility abstract class designed to convert calls to 
 * {@link #processRecord(IRPTRecord, int)} into calls to
 * {@link #onRecordAdded(long, IRPTRecord)}, {@link #onRecordChanged(long, IRPTRecord)} and {@link #onRecordRemoved(long, IRPTRecord)},
 * and calls to {@link #onFilteredOut(IRPTRecord)} into calls to {@link #onRecordFilteredOut(long, IRPTRecord)}. It
 * also converts calls to {@link #processRecordUpdate(IRPTRecordUpdate)} into calls to
 * {@link #onRecordUpdate(long, IRPTRecordUpdate)}. The long number is retrieved from the field
 * whose identifier had been passed to the constructor via calling {@link RPTUtilityFunctions#getNumericFieldValueFromRecord(IRPTRecord, Object)}.
 * <p>
 * If a record identifier is received again with a different long number value, the last one is kept in the translation mapping
 * and a warning is logged.
 */

public abstract class RPTLongIdTranslatingEventListener extends RPTAbstractRecordEventListener {
	/**
	 * A map between the record identifier used as a key in this class and the long id number
	 * which can be retrieved from some field/column of fields/columns of a record.
	 */ 
	private final ObjectToLongHashMap<Object> idsByIdentifier = new ObjectToLongHashMap<Object>();
	
	/**
	 * The identifier of the field used to retrieve the long id. 
	 */
	private final Object idField;
	
	/**
	 * Creates a new listener.
	 * @param idField the identifier of a field containing long id values.
	 */
	public RPTLongIdTranslatingEventListener(boolean ignoreEventsWithoutRecordContext, Object idField) {
		super(ignoreEventsWithoutRecordContext);
		this.idField = idField;
	}
	
	

	@Override
	protected void processRecord(IRPTRecord record, int eventType) {
		// The id is read before the switch, so a removed record still yields the long id from its
		// own field rather than from the mapping.
		long id = getId(record);
		
		// register identifier-long id relation
		switch(eventType) {
		case RPTRecordEvent.EVENT_RECORD_INSERTED: // added
			putAndCheck(record.getIdentifier(), id);
			break;
		case RPTRecordEvent.EVENT_RECORD_REMOVED: // removed
			// Removing drops the association, so later updates for this identifier are silently
			// skipped by processRecordUpdate.
			idsByIdentifier.remove(record.getIdentifier());
			break;
		case RPTRecordEvent.EVENT_RECORD_CHANGED: // changed
			putAndCheck(record.getIdentifier(), id);
			break;
		default:
			throw new UnsupportedOperationException(""+eventType);
		}
		
		// perform the actual operation
		switch(eventType) {
		case RPTRecordEvent.EVENT_RECORD_INSERTED:
			onRecordAdded(id, record);
			break;
		case RPTRecordEvent.EVENT_RECORD_REMOVED:
			onRecordRemoved(id, record);
			break;
		case RPTRecordEvent.EVENT_RECORD_CHANGED:
			onRecordChanged(id, record);
			break;
		default:
			throw new UnsupportedOperationException(""+eventType);
		}
	}
	
	@Override
	protected void processRecordUpdate(IRPTRecordUpdate recordUpdate) {
		// Long.MIN_VALUE is treated as "no entry", so a record whose id field really holds
		// Long.MIN_VALUE can never receive updates.
		long id = idsByIdentifier.get(recordUpdate.getIdentifier());
		if(id!=Long.MIN_VALUE) {
			onRecordUpdate(id, recordUpdate);
		}
	}
	
	@Override
	public void onFilteredOut(IRPTRecord record) {
		// Filtered-out records are not registered in the mapping; the id comes straight from the
		// record.
		onRecordFilteredOut(getId(record), record);
	}	


	/**
	 * Returns the id long value from the given record.
	 * @param record the input record.
	 * @return the long value.
	 */
	protected long getId(IRPTRecord record) {
		// The numeric value is truncated toward zero by the cast, so 12.9 becomes 12; ids must be
		// whole numbers to round-trip.
		return (long)RPTUtilityFunctions.getNumericFieldValueFromRecord(record, idField);
	}
	
	/**
	 * Invoked when a new record is added to the source contained in the listened.
	 * The default implementation does nothing.
	 * @param id an id long value.
	 * @param record the record that has been added.
	 */
	protected void onRecordAdded(long id, IRPTRecord record) {
	}

	/**
	 * Invoked when a record is changed in the source contained in the listened.
	 * The default implementation does nothing.
	 * @param id an id long value.
	 * @param record the record that has been changed.
	 */
	protected void onRecordChanged(long id, IRPTRecord record) {
	}


	/**
	 * Invoked when a record is removed from the source contained in the listened.
	 * The default implementation does nothing.
	 * @param id an id long value.
	 * @param record the record that has been removed.
	 */
	protected void onRecordRemoved(long id, IRPTRecord record) {
	}


	/**
	 * Invoked when a record is filtered out by the listener.
	 * The default implementation does nothing.
	 * @param id an id long value.
	 * @param record the record that has been filtered out.
	 */
	protected void onRecordFilteredOut(long id, IRPTRecord record) {
	}


	/**
	 * Invoked when a record update is received for a record whose identifier has a registered long id.
	 * The default implementation does nothing.
	 * @param id an id long value.
	 * @param recordUpdate the record update event.
	 */
	protected void onRecordUpdate(long id, IRPTRecordUpdate recordUpdate) {
	}

	/**
	 * Associates the identifier with the given id long value.
	 * If an association has been already made with a different long id value,
	 * a warning is issued. 
	 * @param identifier the record identifier
	 * @param id the long id value
	 */
	void putAndCheck(final Object identifier, final long id) {
		// put returns the previous value, Long.MIN_VALUE when there was none, so a first
		// registration never warns; a changed id is kept and only logged.
		final long prevId = idsByIdentifier.put(identifier, id);
		if(prevId!=Long.MIN_VALUE && prevId!=id) {
			GlobalSystem.getLogFacility().warning().write(getClass().getName(), "id <" + prevId + "> is replaced by <" + id + "> for record <" + identifier + ">");
		}
	}
}
