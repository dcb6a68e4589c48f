/*
 * Extends general field metadata with a getter for the associated table field instance.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.fields.IRPTFieldMetaData;
import com.zalrizo.report.table.IRPTTableField;

public interface IRPTTableFieldMetaData extends IRPTFieldMetaData {
	public IRPTTableField getFieldInstance();

}
