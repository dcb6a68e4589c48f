package com.zalrizo.report.timeseries;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.metadata.IMetaData;

/**
 * This interface describes the whole set of parameters, that are sampled by entities.
 * */
public interface IRPTTimeSeriesMetaData extends IMetaData {

	/**
	 * Redeclared to narrow the contract for time series metadata.
	 */
	@Override
	Object getIdentifier();
	
	@Override
	IFieldsMetaData getFieldsMetaData();
	
}
