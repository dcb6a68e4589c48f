package com.zalrizo.recorddata;

/**
 * Facility listener that is also told when a process completes a handshake.
 */
public interface IRDRecordFacilityExtendedListener extends IRDRecordFacilityListener {
	void onHandshakeCompleted(String pProcessName);
}
