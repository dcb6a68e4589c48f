/*
 * Adds per-message decoding hooks, a presence map reader for each message, close, and tracing
 * through IFastContextTrace to the shared context.
 */
package com.zalrizo.protocol.fast.context;

import com.zalrizo.protocol.fast.diagnose.IFastContextTrace;
import com.zalrizo.protocol.fast.util.BitVectorReader;

/**
 * API of a FAST Context per Decoder.
 */
public interface IFastDecoderContext extends IFastContext, IFastContextTrace {

	void startDecodingMessage();

	BitVectorReader getMessagePresenceMapReader();
	
	void finishDecodingMessage();

	void close();

}
