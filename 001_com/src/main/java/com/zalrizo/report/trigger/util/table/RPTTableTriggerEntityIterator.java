/*
 * Turns a record event or a buffered records event into a sequence of table trigger entities,
 * skipping record updates that touch none of the trigger's fields. On each initialize the outer
 * iterator picks one of two reusable inner iterators and passes hasNext and next on to it; any
 * other event type yields nothing. Callers must call hasNext before each next, because the
 * filtering and skipping happen in hasNext and next does not check.
 */
package com.zalrizo.report.trigger.util.table;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsEvent;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.table.IRPTClientTableRecord;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTTableData;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.RPTConditionTriggerElementSpec;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.util.iterator.IIntSizedIterator;

import java.util.Set;

public class RPTTableTriggerEntityIterator extends RPTAbstractTriggerEntityIterator {

	/**
	 * Field-count limit that decides, in isUpdateRelevant, whether the trigger's fields or the
	 * changed fields are scanned, or whether no scan is done.
	 */
	private static final int FIELD_COUNT_THRESHOLD = 3;

	protected class RecordEventIterator extends RPTAbstractTriggerEntityIterator {
	
		private RPTRecordEvent event;
		private boolean consumed;
	
		public void initialize(RPTEvent event, RPTConditionTriggerElementSpec triggerSpec) {
			this.event = (RPTRecordEvent)event;
			this.consumed = false;
		}
	
		/**
		 * One event yields at most one entity. An UPDATED event yields none when its update
		 * touches none of the trigger's fields.
		 */
		public boolean hasNext() {
			boolean result = !this.consumed; 
			if (result && this.event.getAction() == RPTRecordEvent.EVENT_RECORD_UPDATED)
				result = isUpdateRelevant(event.getRecordUpdate());
			return result;
		}
	
		public Object next() {
			RPTTableTriggerEntity entity = null;
			int eventType = RPTTriggerUtilities.getEventType(this.event);
			// A new record takes priority over the update's record, and only this path can mark
			// the entity as removed. If neither record is present, next returns null but still
			// marks the event as consumed.
			if (event.getNewRecord() != null) {
				entity = createEntity();
				entity.initialize(event.getNewRecord(), eventType, this.event.getAction() == RPTRecordEvent.EVENT_RECORD_REMOVED);
			}
			else if (this.event.getRecordUpdate().getUpdatedRecord() != null) {	
				entity = createEntity();
				entity.initialize(this.event.getRecordUpdate().getUpdatedRecord(), eventType, false);
			}
			this.consumed = true;
			return entity;
		}
	
	}
	
	
	protected class BufferedEventIterator extends RPTAbstractTriggerEntityIterator {
		
		private RPTBufferedRecordsEvent event;
		private int position;
		private int entryCount;
		private boolean clientRecordSeen;

		public void initialize(RPTEvent event, RPTConditionTriggerElementSpec triggerSpec) {
			this.position = 0;
			this.event = (RPTBufferedRecordsEvent)event;
			// Entries are numbered with records first, then updates. With 2 records and 3 updates,
			// positions 0 and 1 are records, and positions 2 to 4 are update indices 0 to 2.
			this.entryCount = this.event.getRecords().length + this.event.getRecordUpdates().length;
			this.clientRecordSeen = false;
		}

		public boolean hasNext() {
			boolean result = false;
			if (this.event != null) {
				result = position < this.entryCount;
				// Once a relevant client record has been seen as the first update, later calls
				// skip filtering and only check the position.
				if (result && !this.clientRecordSeen) {
					// plain records need no relevance check; only record updates are filtered
					if (position >= this.event.getRecords().length) {
						// Irrelevant updates are skipped by moving position forward, so next then
						// reads the first relevant one.
						while (this.position < this.entryCount) {
							final int updIndex = this.position - this.event.getRecords().length; 
							IRPTRecordUpdate update = this.event.getRecordUpdates()[updIndex];
							if (isUpdateRelevant(update)) {
								if (updIndex == 0 && update instanceof IRPTClientTableRecord)
									this.clientRecordSeen = true;
								result = true;
								break;
							}
							else if (updIndex == 0 && update instanceof IRPTClientTableRecord) {
								result = false;
								break;
							}
							else
								position++;
						}
						// Clears the result when the loop ran past the last update without finding
						// a relevant one.
						result &= this.position < this.entryCount;
					}
				}
			}
			return result;
		}

		public Object next() {
			RPTTableTriggerEntity entity = null;
			if (this.position < this.event.getRecords().length) {
				entity = createEntity();
				// The action comes from the actions array, which runs in parallel with the records
				// at the same position.
				final int action = this.event.getActions()[this.position];
				entity.initialize(this.event.getRecords()[this.position], action, action == RPTRecordEvent.EVENT_RECORD_REMOVED);
			}
			else {
				final int updIndex = this.position - this.event.getRecords().length;
				IRPTRecordUpdate update = this.event.getRecordUpdates()[updIndex];
				if (update.getUpdatedRecord() != null) {
					entity = createEntity();
					entity.initialize(update.getUpdatedRecord(), 2, false);
				}
			}
			// Position moves forward even when null is returned for an update that has no updated
			// record.
			this.position++;
			return entity;
		}

	}
	
	
	private RPTAbstractTriggerEntityIterator recordEventIterator = new RecordEventIterator();
	private RPTAbstractTriggerEntityIterator bufferedEventIterator = new BufferedEventIterator();
	private RPTAbstractTriggerEntityIterator activeIterator;
	private Set<String> fieldNames;

	
	/**
	 * The inner iterators are reused across events, so their initialize must reset all of their
	 * state each time.
	 */
	public void initialize(RPTEvent event, RPTConditionTriggerElementSpec triggerSpec) {
		if (event instanceof RPTRecordEvent)
			this.activeIterator = this.recordEventIterator;
		else if (event instanceof RPTBufferedRecordsEvent)
			this.activeIterator = this.bufferedEventIterator;
		else
			this.activeIterator = null;
		if (this.activeIterator != null)
			this.activeIterator.initialize(event, triggerSpec);
		// Field names are taken only once, from the first spec, and later specs do not change the
		// filtering.
		if (fieldNames == null)
			fieldNames = triggerSpec.getFieldNames();
	}

	public boolean hasNext() {
		return (this.activeIterator != null) && this.activeIterator.hasNext();
	}

	public Object next() {
		return (this.activeIterator != null ? this.activeIterator.next() : null);
	}

	protected RPTTableTriggerEntity createEntity() {
		return new RPTTableTriggerEntity();
	}

	/**
	 * Checks whether the update touches any of the trigger's fields. When both the
	 * field set and the number of changes exceed the threshold, the update is
	 * considered relevant without checking.
	 */
	private boolean isUpdateRelevant(IRPTRecordUpdate update) {
		// With no field names, every update counts as relevant.
		boolean relevant = true;
		if (this.fieldNames != null) {
			if (update instanceof IRPTTableRecord && update.getRecordContext() instanceof RPTTableData) {
				RPTTableData recordContext = (RPTTableData)update.getRecordContext();
				// With few trigger fields, each name is looked up and the table data is asked
				// whether that field changed. A name with a negative index is skipped.
				if (this.fieldNames.size() <= FIELD_COUNT_THRESHOLD) {
					boolean found = false;
					for (String fieldName: this.fieldNames) {
						int fieldIndex = recordContext.getFieldIndex(fieldName);
						if ((fieldIndex >= 0) && recordContext.isFieldWithTotalChangesChangedAt(fieldIndex)) {
							found = true;
							break;
						}
					}
					if (!found)
						relevant = false;
				}
				else {
					// With many trigger fields, the changed fields are scanned instead, using the
					// total-changes iterator when the table data supplies one.
					IIntSizedIterator iter = recordContext.getTotalChangesIterator();
					if (iter == null)
						iter = recordContext.getChangedFieldsIterator();
					if (iter.size() <= FIELD_COUNT_THRESHOLD) {
						int i = 0;
						for ( ; i < iter.size(); i++) {
							final int fieldIndex = iter.next();
							if (this.fieldNames.contains(recordContext.getFieldIdentifierAt(fieldIndex)))
								break;
						} 
						// If the loop ends without a break, no changed field is a trigger field.
						// For example, with 5 trigger fields and 2 changes that match neither, i
						// ends at 2, which equals the size.
						if (i == iter.size())
							relevant = false;
					}
				}
			}
			else {
				// For other updates, the count is the numeric changes plus the string changes, and
				// each position from 0 up to that count maps to a field index in the record. For
				// example, 2 numeric and 1 string change give 3, so all 3 are scanned even if the
				// trigger has 10 fields.
				int changeCount = update.getUpdatedNumericFieldCount() + update.getUpdatedStringFieldCount();
				if (this.fieldNames.size() <= FIELD_COUNT_THRESHOLD || changeCount <= FIELD_COUNT_THRESHOLD) {
					int i = 0;
					for ( ; i < changeCount; i++) {
						final int idx = update.getUpdatedFieldIndexInRecord(i);
						if (this.fieldNames.contains(update.getRecordContext().getFieldIdentifierAt(idx)))
							break;
					} 
					if (i == changeCount)
						relevant = false;
				}
			}
		}
		return relevant;
	}

}
