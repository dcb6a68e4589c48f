package com.zalrizo.report.timeseries;

import com.zalrizo.report.record.IRPTRecord;

/**
 * This interface allow access to entities in time series by index an to common fields by field id 
 * */
public interface IRPTTimeSeriesRecord extends IRPTRecord {
	
	/**
	 * This function should allow conversion of fieldIds from entity field context
	 * */
	String getEntityStringFieldValueAt(int entityId, int entityFieldId);
	
	/**
	 * This function should allow conversion of fieldIds from entity field context
	 * */
	double getEntityNumericFieldValueAt(int entityId, int entityFieldId);
	
	/**
	 * This function should allow conversion of fieldIds from common field context
	 * */
	String getCommonStringFieldValueAt(int commonFieldId);

	/**
	 * This function should allow conversion of fieldIds from common field context
	 * */
	double getCommonNumericFieldValueAt(int commonFieldId);
	
}
