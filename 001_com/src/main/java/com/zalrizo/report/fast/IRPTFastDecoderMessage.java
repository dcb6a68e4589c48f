/*
 * Decoded FAST message carrying report data: it exposes its record, record update and record
 * action, accepts an identity, reads a header extension from the input stream, and receives the
 * decoder context when decoding finishes.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.context.IFastDecoderContext;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

import java.io.IOException;

public interface IRPTFastDecoderMessage  extends IFastMessage {

	public IRPTRecordUpdate getUpdate();

	public IRPTRecord getRecord();

	public int getRecordAction();

	public void setIdentity(long identity);

	public void decodeHeaderExtension(FastInputStream input) throws IOException;

	public void onFinishedDecodingMessage(IFastDecoderContext context, IFastMessage message);

}
