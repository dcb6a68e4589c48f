package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecord;

/**
 * Encoder message that carries one record together with the action requested for it.
 */
public interface IRPTFastEncoderRecordMessage extends IRPTFastEncoderMessage {

	/**
	 * set the action that is requested for the record in the data in this message.
	 * @param recordAction
	 */
	void setRecordAction(int recordAction);

	/**
	 * If this is intended to be a response message to a request, this will set the request id.
	 * @param requestId the request id
	 * @param complete
	 */
	void setRequestedId(long requestId, boolean complete);

	/**
	 * Set the record that this message is about.
	 * @param record 
	 * @param recordIdentity set to identity of record in report data
	 */
	void setIdentity(IRPTRecord record, long recordIdentity);

	/** 
	 * Set the archive identities for this message
	 * @param record the record
	 * @param createdAt the timestamp when the record was added to the report
	 * @param deletedAt the timestamp when the record was removed from the report
	 */
	void setIdentity(IRPTRecord record, long createdAt, long deletedAt);

	/**
	 * Set that this is filtered out.
	 */
	void setIsFilteredOut();

}
