/*
 * Supplies field metadata for a given level identifier.
 */
package com.zalrizo.report.tree;

import com.zalrizo.util.IFieldsMetaData;

public interface IRPTTreeFieldsMetaDataProvider {
	
	public IFieldsMetaData getFieldsMetaData(Object levelId);

}
