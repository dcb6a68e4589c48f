/*
 * Checked JMS exception that carries only a message, raised when JMS initialization fails.
 */
package com.zalrizo.jms.exception;

import javax.jms.JMSException;

public class JMSInitializationException extends JMSException {
	private static final long serialVersionUID = 1L;
	public JMSInitializationException(String message) {
		super( message);
	}

}
