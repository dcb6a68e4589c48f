package com.zalrizo.util.dataloader;

/**
 * Consulted per record during replay to drop records by key.
 */
public interface IRecordFilter {
	/**
	 * 
	 * @param primaryKey the primary key made of the values from the metadata fields marked as primary key and omitting empty ones. 
	 * Pay attention to convert and rectify field value data types before construct the primary key 
	 * @return true if record with specified primary key should be skipped
	 */
	boolean shouldSkip(String primaryKey);

}
