/*
 * Checked JMS exception that carries only a message, raised when a requested JMS provider is not
 * supported.
 */
package com.zalrizo.jms.exception;

import javax.jms.JMSException;

public class JMSUnsupportedProviderException extends JMSException {
	private static final long serialVersionUID = 1L;
	public JMSUnsupportedProviderException(String message) {
		super( message);
	}

}
