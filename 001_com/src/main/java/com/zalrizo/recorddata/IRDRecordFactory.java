package com.zalrizo.recorddata;

/**
 * Creates a record for the given name.
 */
public interface IRDRecordFactory {

	IRDRecord createRecord(String pRecordName);
}
