/*
 * Topic name assigner that uses each record name unchanged.
 */
package com.zalrizo.recorddata;

public class DefaultTopicNameAssigner implements IRDTopicNameAssigner {

	@Override
	public String getTopicName(String pRecordName) {
		return pRecordName;
	}


}
