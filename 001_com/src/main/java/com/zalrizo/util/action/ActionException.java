package com.zalrizo.util.action;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wrapper for exceptions occurred during actions execution. Message and stack trace are taken from the wrapped
 * cause; a wrapped ActionException is unwrapped to its own cause.
 */
public class ActionException extends Exception
{
	/**
	 * The message and stack trace come entirely from the cause; the wrapper adds nothing.
	 */
	private static final long serialVersionUID = 1L;
	
	private Throwable cause;
	
	public ActionException( Throwable cause)
	{
		// The cause is required because every other method dereferences it.
		if( cause == null)
		{
			throw new NullPointerException( "cause");
		}
		if( cause instanceof ActionException)
		{
			// Unwrapping avoids ActionException inside ActionException.
			this.cause = ((ActionException)cause).getCause();
		}
		else
		{
			this.cause = cause;
		}
	}
	
	public Throwable getCause()
	{
		return cause;
	}
	
	public String getMessage()
	{
		return cause.getMessage();
	}
	
	public void printStackTrace()
	{
		cause.printStackTrace();
	}
	
	public void printStackTrace( PrintStream s)
	{
		cause.printStackTrace( s);
	}
	
	public void printStackTrace( PrintWriter s)
	{
		cause.printStackTrace( s);
	}
}
