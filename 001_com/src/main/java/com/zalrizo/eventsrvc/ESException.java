package com.zalrizo.eventsrvc;

/**
 * This exception is raised by the Event Service in the case of an 
 * unexpected error.
 */
public class ESException extends Exception
{
	// Serial version to allow serialization
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a new event service exception.
	 */
	public ESException()
	{ super(); }
	
	/**
	 * Constructs a new exception with the given message. 
	 * @param message
	 */
	public ESException(String message)
	{ super(message); }
	
	/**
	 * Constructs a new exception with the given cause.
	 * @param cause
	 */
	public ESException(Throwable cause)
	{ super(cause); }
	
	/**
	 * Constructs a new  exception with the specified detail message and cause.
	 * @param message
	 * @param cause
	 */
	public ESException(String message, Throwable cause)
	{ super(message, cause); }
	
	/**
	 * Constructs a new exception with the specified detail message, cause, 
	 * suppression enabled or disabled, and writable stack trace enabled or 
	 * disabled.
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public ESException(String message, Throwable cause, boolean enableSuppression,	boolean writableStackTrace)
	{ super(message, cause, enableSuppression, writableStackTrace); }
}
