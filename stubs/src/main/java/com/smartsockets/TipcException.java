// Stand-in for SmartSockets (com.smartsockets.TipcException): the error of a SmartSockets call.
package com.smartsockets;

public class TipcException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TipcException(String message)
	{
		super(message);
	}
}
