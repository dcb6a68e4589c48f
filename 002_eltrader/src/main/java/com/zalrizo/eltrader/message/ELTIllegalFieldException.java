package com.zalrizo.eltrader.message;

/**
 * Unchecked, so callers are not forced to catch it when they ask for a field.
 */
public class ELTIllegalFieldException extends RuntimeException {
    private static final long serialVersionUID = 1L;
	
	/**
	 * This exception will be thrown when a field is requested
	 * from inside a message if the field is not one of the
	 * fields that define the message.
	 * 
	 * @param tag the tag number of the field
	 * @param msgType the message type
	 */
	public ELTIllegalFieldException(int tag, String msgType) {
		// The message text embeds both the tag and the message type, so the error names the
		// offending field without further context.
		super("*** usage error: field with tag equal to " + tag + " is not part of the message of type " + msgType + ".");
	}

	public ELTIllegalFieldException() {
		super();
	}

	public ELTIllegalFieldException(String msg) {
		super( msg);
	}

	public ELTIllegalFieldException(Throwable t) {
		super( t);
	}
}
