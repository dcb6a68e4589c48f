package com.zalrizo.report.fast;

/**
 * Decoder message sent to a report, decoded according to its own template.
 */
public interface IRPTFastDecoderMessageToReport extends IRPTFastDecoderMessage {

	/**
	 * Get the template of the message.
	 */
	public RPTFastReportAdapterMessageTemplate getTemplate();
}
