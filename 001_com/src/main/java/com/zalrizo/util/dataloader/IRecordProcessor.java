/*
 * Callback that receives each record's id, action, field names, values and line number.
 */
package com.zalrizo.util.dataloader;

public interface IRecordProcessor {
	final String ACTION_END_OF_REPLAY = "END_OF_REPLAY";

	void process(String recordId, String action, String metaDataNames[], String values[], int lineNumber);

}
