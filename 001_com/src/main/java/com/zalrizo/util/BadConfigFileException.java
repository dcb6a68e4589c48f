/*
 * Checked exception type whose four constructors pass message and cause straight to Exception.
 */
package com.zalrizo.util;

public class BadConfigFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public BadConfigFileException() {
		super();
	}

	public BadConfigFileException(String message) {
		super(message);
	}

	public BadConfigFileException(Throwable cause) {
		super(cause);
	}

	public BadConfigFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
