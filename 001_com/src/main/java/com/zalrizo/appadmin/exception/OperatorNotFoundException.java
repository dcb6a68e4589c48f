/*
 * Checked exception raised when an operator lookup fails, built either from a name or from a
 * numeric id.
 */
package com.zalrizo.appadmin.exception;

public class OperatorNotFoundException extends AppAdminException {

	private static final long serialVersionUID = 1L;
	private String name;
	
	public OperatorNotFoundException(String name) {
		super("Operator not found: " + name);
		this.name = name;
	}
	
	/**
	 * Leaves name unset, so getName returns null for exceptions built this way.
	 */
	public OperatorNotFoundException(int numericId) {
		super("Operator not found for numericId " + numericId);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
