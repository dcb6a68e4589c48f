package com.zalrizo.util.data;

/**
 * Record written to a table: the names of its fields and their values as SQL text, in the same
 * order.
 */
public interface IRecordData {

	String[] fieldNames();

	/**
	 * Same length and order as fieldNames, each value as SQL text.
	 */
	String[] fieldValues();
}
