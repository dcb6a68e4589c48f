/*
 * An unchecked error that parseOne throws when a type byte, mask, depth or level is invalid.
 */
package com.zalrizo.marketdata.itch.stream;

public class MDItchStreamProtocolException extends RuntimeException {
	private static final long serialVersionUID = -8187927923412662594L;

	public MDItchStreamProtocolException(String msg) {
		super(msg);
	}

}
