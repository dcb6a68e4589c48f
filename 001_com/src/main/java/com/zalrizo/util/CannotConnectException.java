/*
 * Checked exception carrying a message, a cause, or both; each constructor passes its arguments
 * straight to the matching Exception constructor.
 */
package com.zalrizo.util;

public class CannotConnectException extends Exception {
	private static final long serialVersionUID = 3313068980055422631L;

	public CannotConnectException(String p_message) {
		super(p_message);
	}

	public CannotConnectException(String p_message, Throwable p_nestedException) {
		super(p_message, p_nestedException);
	}

	public CannotConnectException(Throwable p_cause) {
		super(p_cause);
	}
}
