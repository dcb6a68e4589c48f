/*
 * Base checked exception for the app-admin package; it carries only a message.
 */
package com.zalrizo.appadmin.exception;

public class AppAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppAdminException(String message) {
		super(message);
	}

}
