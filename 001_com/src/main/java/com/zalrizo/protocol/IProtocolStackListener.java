package com.zalrizo.protocol;

/**
 * Receives data that has risen to the top of a stack.
 */
public interface IProtocolStackListener
{
	/**
	 * Notification from an {@link IProtocol} that at its level it needs to
	 * set a value.
	 * @param data
	 */
	Object onUpdate(Object data);
}
