/*
 * Paired start and finish hooks for request, record and update phases, with reset, stop and a
 * textual state report.
 */
package com.zalrizo.report.fast;

public interface IRPTFastServerMeasurement
{
	void startRequest();

	void finishRequestAndStartReply();

	void finishReply();

	void startRecord();

	void finishRecordAndStartSend();

	void finishSendRecord();

	void startUpdate();

	void finishUpdateAndStartSend();

	void finishSendUpdate();

	void reset();

	void stop();

	void reportState(StringBuilder sb, String prefix, boolean detailed);
}
