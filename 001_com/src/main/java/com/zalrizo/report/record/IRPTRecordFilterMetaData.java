/*
 * Record filter metadata contract that redeclares IMetaData's identifier and fields-metadata
 * accessors without adding members.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;

/**
 * <code>IRPTRecordFilterMetaData</code> describes record filter meta data.
 *
 */
public interface IRPTRecordFilterMetaData extends IMetaData {
	
	@Override
	public Object getIdentifier();
	
	@Override
	public IFieldsMetaData getFieldsMetaData();	
}
