package com.zalrizo.util.dataloader;

import com.zalrizo.report.record.IRPTRecordContext;

import java.util.List;

/**
 * A loader that also keeps its records in memory and syncs single records against the backend.
 */
public interface IUpdateableDataLoader<T> extends IDataLoader<T> {
    
    
	/**
	 * This method update a record that needs synchronizing from the backend resource. It can be invoked either by the
	 * platform or by an {@link IDependentDataLoader}
	 * 
	 * @param record
	 *            to be synchronized
	 * @return true if record need to be synchronized(updated , added or removed) and this method would perform
	 *            necessary actions, false if there is no need to perform any updates from the backend resource (it might
	 *            have been updated recently from this resource or this resource is not necessary in the current
	 *            situation) .
	 */
	boolean update(T record)throws Exception;

	/**
	 * This method needs to return fully updated data. It can be performed to get new records or all record that need to be
	 * reloaded
	 * 
	 * @return all records stored in memory. Please do not return null , only empty list
	 * @throws Exception
	 */
	List<T> get()throws Exception ;
	

	/**
	 * Field layout of the records; keys are built from it, as in DataLoaderUtil.generatePk.
	 */
	IRPTRecordContext getRecordContext();
	/**
	 * Identifies the metadata these records belong to.
	 */
	String getMetaDataId();
	
	/**
	 * @param record
	 * @return true if record was added
	 * @throws Exception
	 */
	boolean add(T record)throws Exception ;
	/**
	 * @param records
	 * @return list of records not added and should retry replay 
	 * @throws Exception

	 */
	List<T> remove(List<T> records)throws Exception ;
	


}
