/*
 * Tree field metadata that can produce table field metadata.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;

public interface IRPTTreeToTableConvertableFieldMetaData extends IRPTTreeFieldMetaData {

	public IRPTTableFieldMetaData convertToTableMetaData();
	
}
