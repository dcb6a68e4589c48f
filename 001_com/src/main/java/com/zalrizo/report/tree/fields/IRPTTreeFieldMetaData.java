/*
 * Field metadata for tree fields that can return the tree field instance it describes.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.fields.IRPTFieldMetaData;
import com.zalrizo.report.tree.IRPTTreeField;

public interface IRPTTreeFieldMetaData extends IRPTFieldMetaData {

	public IRPTTreeField getFieldInstance();
	
}
