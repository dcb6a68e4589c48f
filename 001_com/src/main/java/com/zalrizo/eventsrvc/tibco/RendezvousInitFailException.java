/*
 * Checked exception that has a no-argument constructor and one that passes a message to Exception.
 */
package com.zalrizo.eventsrvc.tibco;

public class RendezvousInitFailException extends Exception 
{
    private static final long serialVersionUID = 1L;

	public RendezvousInitFailException()
	{
		
	}
	
	public RendezvousInitFailException(String message)
	{
		super(message);
	}
}
