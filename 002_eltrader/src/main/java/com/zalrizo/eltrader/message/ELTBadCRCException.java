package com.zalrizo.eltrader.message;

/**
 * ELTBadCRCException is thrown if the message cyclic redundancy check failed.
 * 
 */
public class ELTBadCRCException extends Exception {

	/**
	 * Fixed at 1 so serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public ELTBadCRCException() {
		super();
	}

	public ELTBadCRCException(String msg) {
		super(msg);
	}
}
