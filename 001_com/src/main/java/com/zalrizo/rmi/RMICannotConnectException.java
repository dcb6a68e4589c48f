/*
 * RMIException subclass whose four constructors pass an optional message and cause straight to the
 * superclass.
 */
package com.zalrizo.rmi;

public class RMICannotConnectException extends RMIException
{

	private static final long	serialVersionUID	= 1L;
	
	public RMICannotConnectException()
	{
		
	}
	
	public RMICannotConnectException(Throwable t)
	{
		super(t);
	}
	
	public RMICannotConnectException(String message)
	{
		super(message);
	}
	
	public RMICannotConnectException(String message, Throwable t)
	{
		super(message, t);
	}
	
}
