package com.zalrizo.report.fast;

/**
 * Decoder message that answers an earlier request and is matched to it by request id.
 */
interface IRPTFastDecoderMessageFromReport extends IRPTFastDecoderMessage {

	/**
	 * get a request id of the request for which this message is used as a response.
	 */
	public long getRequestId();
	
	
}
