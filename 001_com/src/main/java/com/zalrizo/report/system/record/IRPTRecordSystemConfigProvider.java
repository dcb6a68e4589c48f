/*
 * Defines a configuration provider that extends the element system provider with indexed access to
 * record filter metadata.
 */
package com.zalrizo.report.system.record;

import com.zalrizo.report.record.IRPTRecordFilterMetaData;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

/**
 * Interface for configuring the RPTRecordSystem.
 */
public interface IRPTRecordSystemConfigProvider extends IRPTElementSystemConfigProvider {

	/**
	 * Sets the upper bound, exclusive, for indexes passed to getRecordFilterMetaDataAt.
	 */
	public int getRecordFilterMetaDataCount();
	
	/**
	 * The XML provider returns null when i is at or beyond the count.
	 */
	public IRPTRecordFilterMetaData getRecordFilterMetaDataAt(int i);
	
}
