package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.IFastListener;
import com.zalrizo.protocol.fast.api.IFastMessage;

/**
 * Base class to process decoded fast messages.
 * <p>
 * Subclasses override either {@link #onMessageReceived} or
 * {@link #onMessageReceivedImpl}.
 * 
 */
public abstract class FastListenerBase extends FastMessageProviderBase
		implements IFastListener {

	@Override
	public void onMessageReceived(IFastMessage message, IFastSessionHandle sc) {
		try {
			// The decoded message is released even if processing throws. It must not be used after
			// this method returns.
			onMessageReceivedImpl(message, sc);
		} finally {
			onFinishedProcessingDecodedMessage(message);
		}
	}
	
	protected void onMessageReceivedImpl(IFastMessage message, IFastSessionHandle sc) {
		// Reaching this means a subclass overrode neither method.
		throw new UnsupportedOperationException("Either onMessageReceived or onMessageReceivedImpl method should be override in "+getClass().getName());
	}

	@Override
	public void onSessionOpened(IFastSessionHandle sc) {}

	@Override
	public void onSessionClosed(IFastSessionHandle sc) {}
	
	/**
	 * Note: decoder messages cannot be cached beyond the scope of listener's
	 * onMessageReceived method.
	 */
	@Override
	public IFastMessage obtainDecoderMessage(FastMessageTemplate template, long conversationId) {
		// The message comes from a per-thread, per-template source. This cast assumes it is a
		// DefaultFastMessage, and a later call on the same thread may hand back the same object.
		IFastMessage result = getThreadLocalDecoderMessage(template);
		((DefaultFastMessage)result).setIdentity(conversationId);
		return result;
	}
}
