/*
 * Unchecked exception type, so it needs no throws clause; its four constructors pass message and
 * cause straight to RuntimeException.
 */
package com.zalrizo.util;

public class BadConfigInfoException extends RuntimeException {
    private static final long serialVersionUID = 2032118749536399192L;

    public BadConfigInfoException() {
		super();
	}

	public BadConfigInfoException(String message) {
		super(message);
	}

	public BadConfigInfoException(Throwable cause) {
		super(cause);
	}

	public BadConfigInfoException(String message, Throwable cause) {
		super(message, cause);
	}

}
