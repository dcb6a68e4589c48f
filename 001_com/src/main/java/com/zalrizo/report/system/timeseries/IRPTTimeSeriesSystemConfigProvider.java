/*
 * Adds to the element configuration indexed access to time-series metadata: a count, then lookups
 * by index below it.
 */
package com.zalrizo.report.system.timeseries;

import com.zalrizo.report.system.IRPTElementSystemConfigProvider;
import com.zalrizo.report.timeseries.IRPTTimeSeriesMetaData;

public interface IRPTTimeSeriesSystemConfigProvider extends IRPTElementSystemConfigProvider {
	
	public int getTimeSeriesMetaDataCount();
	public IRPTTimeSeriesMetaData getTimeSeriesMetaDataAt(int i);

}
