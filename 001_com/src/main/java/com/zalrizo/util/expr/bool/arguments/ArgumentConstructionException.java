package com.zalrizo.util.expr.bool.arguments;

/**
 * Thrown when the text of an argument cannot be turned into an argument of the required type.
 */
public class ArgumentConstructionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ArgumentConstructionException(String message) {
		super(message);
	}

	/**
	 * Keeps the failure of the conversion as the cause.
	 */
	public ArgumentConstructionException(String message, Throwable cause) {
		super(message, cause);
	}
}
