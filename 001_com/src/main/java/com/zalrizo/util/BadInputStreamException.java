/*
 * Checked exception type with no-argument, message and cause constructors that delegate to
 * Exception.
 */
package com.zalrizo.util;

public class BadInputStreamException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadInputStreamException() {
		super();
	}
	
	public BadInputStreamException(String message) {
		super(message);
	}
	
	public BadInputStreamException(Throwable cause) {
		super(cause);
	}
}
