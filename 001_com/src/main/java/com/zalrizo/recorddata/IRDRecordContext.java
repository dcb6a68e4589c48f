/*
 * Describes the field layout of records: tags, names and types, with separate index spaces for
 * numeric and string values. TAG_UNDEFINED is Integer.MIN_VALUE.
 */
package com.zalrizo.recorddata;

import com.zalrizo.report.record.IRPTRecordContext;

public interface IRDRecordContext extends IRPTRecordContext {
	int TAG_UNDEFINED = Integer.MIN_VALUE;

	int getFieldCount();
	int[] getFieldTags();
	String[] getFieldNames();
	int getFieldType(int pTag);
	String getFieldName(int pTag);
	int getFieldTag(String pName);
	int getFieldTagAt(int pIndex);

	/**
	 * These lookups map a tag or position to its slot in the string or numeric value store, and
	 * back from a slot to a tag.
	 */
	int getStringFieldValueIndex(int pTag);
	int getStringFieldValueIndexAt(int pIndex);
	int getNumericFieldValueIndex(int pTag);
	int getNumericFieldValueIndexAt(int pIndex);
	boolean isFieldNumeric(int pTag);
	int getFieldIndex(int pTag);
	int getNumericFieldTag(int pIndex);
	int getStringFieldTag(int pIndex);
}
