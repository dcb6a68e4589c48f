/*
 * Context assigner that returns null for every record name.
 */
package com.zalrizo.recorddata;

public class DefaultContextAssigner implements IRDContextAssigner {

	@Override
	public String getContextId(String pRecordName) {
		return null;
	}

}
