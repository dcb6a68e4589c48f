package com.zalrizo.report.table.fields;

import com.zalrizo.report.fields.IRPTTextFormatFieldMetaData;

/**
 * Meta data for text format field that governs if we can use empty values.
 */
public interface IRPTTableTextFormatFieldMetaData extends IRPTTextFormatFieldMetaData, IRPTTableFieldMetaData {
	/**
	 * Indicates whether this field is allowed to override previous
	 * values with empty value. 
	 */
	public boolean isAllowToOverrideWithEmptyValue();
}
