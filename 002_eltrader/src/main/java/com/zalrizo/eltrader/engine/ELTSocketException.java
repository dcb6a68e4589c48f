/*
 * Subclass of SocketException, plus static helpers that always throw either this subtype or a
 * plain SocketException, chosen by a flag, so a catch site can tell the two apart by type.
 */
package com.zalrizo.eltrader.engine;

import java.net.SocketException;

/**
 * ELT wrapper for SocketException.
 *
 */
public class ELTSocketException extends SocketException {
	private static final long serialVersionUID = 1L;

	ELTSocketException() {
		super();
	}

	ELTSocketException(String s) {
		super(s);
	}

	/**
	 * Declared void but never returns normally; the flag selects the exception type.
	 */
	static void throwSocketException(boolean throwELTSocketException) throws SocketException {
		throw throwELTSocketException ? new ELTSocketException() : new SocketException();
	}

	public static void throwSocketException(String msg, boolean throwELTSocketException) throws SocketException {
		throw throwELTSocketException ? new ELTSocketException(msg) : new SocketException(msg);
	}

}
