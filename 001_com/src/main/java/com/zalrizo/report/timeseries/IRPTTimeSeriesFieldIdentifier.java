package com.zalrizo.report.timeseries;

/**
 * This interface is used to convert common fields and entity
 * fields to allow record context implementer to handle different
 * types of fields.
 * */
public interface IRPTTimeSeriesFieldIdentifier {

	/**
	 * shows if this is common or entity field
	 * */
	boolean isCommonField();
	
	/**
	 * common field index to get from common record for common field
	 * */
	Object getCommonFieldIndentifier();
	
	/**
	 * entity id for entity field
	 * */
	Object getEntityIndentifier();
	
	/**
	 * entity field id for entity field
	 * */
	Object getEntityFieldIndentifier();

}
