/*
 * Unchecked exception that the RMI adapters raise for failed remote calls and unknown method IDs,
 * built from a cause, a message, or both.
 */
package com.zalrizo.rmi;

public class RMIException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public RMIException() {
		super();
	}
	
	public RMIException(Throwable cause) {
		super(cause);
	}
	
	public RMIException(String message) {
		super(message);
	}
	
	public RMIException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
