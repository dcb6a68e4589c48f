/*
 * Trigger entity that wraps one changed record, built on the record field value filler, and adds
 * the source action code and a removed flag. Equality and hash code follow the record's
 * identifier, so two entities for the same record id are equal whatever their actions or flags.
 */
package com.zalrizo.report.trigger.util.table;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.report.trigger.IRPTTriggerEntity;

public class RPTTableTriggerEntity extends RPTRecordFieldValueFiller implements IRPTTriggerEntity {
	private int actionType;
	private boolean removed;

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.report.trigger.IRPTTriggerEntity#initialize(com.zalrizo.report.record.IRPTRecord, int, boolean)
	 */
	public void initialize(IRPTRecord changedRecord, int actionType, boolean remove) {
		// Sets all state at once, so a single instance can be initialized again for another
		// record.
		this.actionType = actionType;
		this.removed = remove;
		setRecord(changedRecord);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalrizo.report.trigger.IRPTTriggerEntity#getSourceRecord()
	 */
	public IRPTRecord getSourceRecord() {
		return record_;
	}

	public int getActionType() {
		return actionType;
	}
	
	public boolean isRemoved() {
		return removed;
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof RPTTableTriggerEntity))
			return false;
		RPTTableTriggerEntity entity = (RPTTableTriggerEntity) obj;
		// An entity without a record is never equal to another entity, not even to another one
		// without a record. Two null identifiers count as equal.
		if ((record_ == null) || (entity.record_ == null))
			return false;
		if (record_.getIdentifier() == null) {
			if (entity.record_.getIdentifier() != null)
				return false;
		}
		else if (!record_.getIdentifier().equals(entity.record_.getIdentifier()))
			return false;
		return true;
	}
	
	public int hashCode() {
		// Unlike equals, this needs a non-null record. A null identifier falls back to the
		// inherited hash.
		return (record_.getIdentifier() == null ? super.hashCode() : record_.getIdentifier().hashCode());
	}
	
    public String toString() {
        return "[RecordId=" + String.valueOf(record_.getIdentifier()) + "; Action=" + actionType + "]";
    }	
}
