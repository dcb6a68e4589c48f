// Stand-in for SmartSockets (com.smartsockets.TipcCb): the handle of a callback added to a connection.
package com.smartsockets;

public class TipcCb
{
	private final TipcProcessCb cb_;
	private final String subject_;
	private final Object userData_;

	TipcCb(TipcProcessCb cb, String subject, Object userData)
	{
		cb_ = cb;
		subject_ = subject;
		userData_ = userData;
	}

	public Object getCb()
	{
		return cb_;
	}

	String getSubject()
	{
		return subject_;
	}

	Object getUserData()
	{
		return userData_;
	}
}
