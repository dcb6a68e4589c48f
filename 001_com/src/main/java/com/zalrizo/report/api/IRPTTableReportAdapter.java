package com.zalrizo.report.api;

import com.zalrizo.report.RPTException;
import com.zalrizo.util.IRecord;
import com.zalrizo.util.IRecordUpdate;

/**
 * Adapter through which a table report can be updated at run-time.
 */
public interface IRPTTableReportAdapter
{
	/**
	 * Returns table stub id.
	 */
	String getName();

	/**
	 * Table must explicitly connect before records can be removed/modified/added.
	 * The stub must be registered in the report.
	 */
	void connect() throws RPTException;

	/**
	 * Table must explicitly disconnect to release resources.
	 */
	void disconnect() throws RPTException;

	/**
	 * Adds new record to the table.
	 */
	void addRecord(IRecord record) throws RPTException;

	/**
	 * Update record in table.
	 */
	void updateRecord(IRecordUpdate update) throws RPTException;

	/**
	 * Removes the record from the table.
	 *
	 * @param identifier same value that was set as the record identifier.
	 */
	void removeRecord(Object identifier) throws RPTException;

	/**
	 * Removes all records from the table.
	 */
	void removeAllRecords() throws RPTException;
}
