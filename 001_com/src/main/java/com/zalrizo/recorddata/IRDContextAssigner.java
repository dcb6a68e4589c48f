/*
 * Maps a record name to a context ID string.
 */
package com.zalrizo.recorddata;

public interface IRDContextAssigner {

	String getContextId(String pRecordName);
}
