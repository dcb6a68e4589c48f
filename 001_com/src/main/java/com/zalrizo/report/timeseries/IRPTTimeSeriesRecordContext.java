package com.zalrizo.report.timeseries;

import com.zalrizo.report.record.IRPTRecordContext;

/**
 * RecordContext to allow access by index to entity sequence and field-wise access to common fields
 * */
public interface IRPTTimeSeriesRecordContext extends IRPTRecordContext {
	
	/**
	 * Joins entity id and entity field id, e.g. entity "a" and field "x" give "a.x".
	 */
	public static final String ENTITY_FIELD_DELIMITER = ".";
	
	/**
	 * Returns index of given entity id in this time series record context
	 * */
	int getEntityIndex(Object entityId);

	/**
	 * Returns identifier at given index
	 * */
	Object getEntityIdentifierAt(int index);

	/**
	 * Total number of entities in the context
	 * */
	int getEntityCount();

	/**
	 * Must always return RecordContext; entity field ids are formed by following rule:
	 * entityId + ENTITY_FIELD_DELIMITER + entityFieldId 
	 * */
	IRPTRecordContext getEntityRecordContext();
	
	/**
	 * Common fields for entities. Common field ids are used as is.
	 * */
	IRPTRecordContext getCommonRecordContext();

}
