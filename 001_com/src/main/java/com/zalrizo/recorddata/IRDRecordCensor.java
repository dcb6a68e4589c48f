/*
 * Returns a boolean verdict on a record and its source record, seen through a proxy.
 */
package com.zalrizo.recorddata;

public interface IRDRecordCensor {

	boolean censor(IRDRecordFacilityProxy pProxy, IRDRecord pRecord, IRDRecord pSourceRecord);
}
