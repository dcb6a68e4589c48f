/*
 * Checked JMS exception that carries only a message, raised when a JMS provider fails to
 * initialize.
 */
package com.zalrizo.jms.exception;

import javax.jms.JMSException;

public class JMSProviderInitializationException extends JMSException {
	private static final long serialVersionUID = 1L;
	public JMSProviderInitializationException(String message) {
		super( message);
	}

}
