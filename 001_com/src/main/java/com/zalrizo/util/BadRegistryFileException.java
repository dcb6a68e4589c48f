/*
 * Checked exception type whose three constructors, lacking a message-plus-cause form, delegate to
 * Exception.
 */
package com.zalrizo.util;

public class BadRegistryFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadRegistryFileException() {
		super();
	}
	
	public BadRegistryFileException(String message) {
		super(message);
	}
	
	public BadRegistryFileException(Throwable cause) {
		super(cause);
	}
	
}
