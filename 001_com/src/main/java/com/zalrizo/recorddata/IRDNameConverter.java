/*
 * Converts a record name into another string.
 */
package com.zalrizo.recorddata;

public interface IRDNameConverter {

	String convert(String pRecordName);
}
