package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecordUpdate;

/**
 * Encoder message that carries one record update and the identities needed to apply it.
 */
public interface IRPTFastEncoderUpdateMessage extends IRPTFastEncoderMessage {

	/**
	 * 
	 * @param update the update in the report 
	 * @param updateIdentity the identity of update that is to be encoded
	 * @param newRecordIdentity the new record identity if the update changed the record
	 */
	public void setIdentity(IRPTRecordUpdate update, long updateIdentity, long newRecordIdentity);

}
