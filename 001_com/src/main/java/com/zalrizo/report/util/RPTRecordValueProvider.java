/*
 * Exposes one report record's field values by key through IValueProvider, delegating the lookup to
 * RPTUtilityFunctions.getFieldValue and returning null while no record is set.
 */
package com.zalrizo.report.util;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.IValueProvider;

public class RPTRecordValueProvider implements IValueProvider<Object, Object> {

	private IRPTRecord record;

	public RPTRecordValueProvider() {
		
	}
	
	public RPTRecordValueProvider(IRPTRecord record) {
		setRecord(record);
	}

	public final void setRecord(IRPTRecord record) {
		this.record = record;
	}

	@Override
	public Object getValue(Object key) {
		if (record != null) {
			return RPTUtilityFunctions.getFieldValue(record, key);
		}

		return null;
	}
}
