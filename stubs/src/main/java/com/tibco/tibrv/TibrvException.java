// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvException): the error of a Rendezvous call.
package com.tibco.tibrv;

public class TibrvException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TibrvException(String message)
	{
		super(message);
	}
}
