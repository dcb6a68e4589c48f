package com.zalrizo.report.table.query;

import com.zalrizo.report.record.IRPTRecord;

import java.io.Serializable;

/**
 * Implementations of this interface filter incoming records to be included into a table state.
 */
public interface IRPTTableRecordAcceptor extends Serializable
{
	/**
	 * Returns true if the record should be included in the table state.
	 */
	public boolean acceptRecord(IRPTRecord record);
}
