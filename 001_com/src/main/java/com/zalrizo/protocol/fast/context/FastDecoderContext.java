package com.zalrizo.protocol.fast.context;

import com.zalrizo.protocol.fast.DefaultDecoderFastTemplateRegistry;
import com.zalrizo.protocol.fast.IFastTemplateRegistry;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.protocol.fast.util.BitVectorReader;

/**
 * Implementation of a FAST context in use for the decoding of fast streams.
 *
 */
public final class FastDecoderContext extends FastContextBase implements IFastDecoderContext {
	/**
	 * Each decoder context owns its registry, initialized in the constructor before any lookup.
	 */
	private final IFastTemplateRegistry templateRegistry = new DefaultDecoderFastTemplateRegistry();

	// re-usable presence map reader
	private final ThreadLocal<BitVectorReader> messagePresenceMapReaders;

	/**
	 * Creates a new instance.
	 */
	public FastDecoderContext() {
		templateRegistry.initialize();

		// Create a message presence map reader instance for every thread
		// accessing this class
		messagePresenceMapReaders = new ThreadLocal<BitVectorReader>() {
			@Override
			protected BitVectorReader initialValue() {
				return new BitVectorReader(new BitVector());
			}
		};
	}

	// ********************* API for IFastContext *************************/

	@Override
	public final IFastTemplateRegistry getTemplateRegistry() {
		return templateRegistry;
	}

	// ********************* API for IFastDecoderContext *************************/

	@Override
	public final void startDecodingMessage() {
		// do nothing
	}

	@Override
	public final void finishDecodingMessage() {
		// do nothing
	}

	/**
	 * Returns the cached (re-used) presence map reader for the actual message.
	 * 
	 * @return the cached (re-used) presence map reader
	 */
	@Override
	public final BitVectorReader getMessagePresenceMapReader() {
		final BitVectorReader reader = messagePresenceMapReaders.get();
		reader.reset();
		return reader;
	}

	
	@Override
	public final void setTraceLevel(final FastTraceLevel traceLevel) {
		this.traceLevel_ = traceLevel;
	}

	@Override
	public final void close() {

	}
}
