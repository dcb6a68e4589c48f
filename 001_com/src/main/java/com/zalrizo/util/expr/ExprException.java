/*
 * Checked exception for expression failures, built from a message, a wrapped cause, or both.
 */
package com.zalrizo.util.expr;

public class ExprException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExprException(String message) {
		super(message);
	}

	public ExprException(Throwable cause) {
		super(cause);
	}

	public ExprException(String message, Throwable cause) {
		super(message, cause);
	}
}
