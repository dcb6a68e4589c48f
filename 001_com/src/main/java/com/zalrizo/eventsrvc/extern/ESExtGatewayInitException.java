/*
 * Checked exception declared by initialize; it takes an optional message and no cause.
 */
package com.zalrizo.eventsrvc.extern;

public class ESExtGatewayInitException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public ESExtGatewayInitException()
	{
		super();
	}

	public ESExtGatewayInitException(String message)
	{
		super(message);
	}

}
