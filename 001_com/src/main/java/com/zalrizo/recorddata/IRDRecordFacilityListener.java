package com.zalrizo.recorddata;

/**
 * Called with the record for each update.
 */
public interface IRDRecordFacilityListener {
	void onUpdate(IRDRecord pRecord);
}
