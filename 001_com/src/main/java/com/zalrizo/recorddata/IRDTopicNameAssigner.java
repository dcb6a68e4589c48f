package com.zalrizo.recorddata;

/**
 * Maps a record name to its topic name.
 */
public interface IRDTopicNameAssigner {

	String getTopicName(String pRecordName);
}
