// Stand-in for SmartSockets (com.smartsockets.TipcSvc): access to the server connection and new messages.
package com.smartsockets;

public final class TipcSvc
{
	private static final TipcSrv Srv_ = new TipcSrv();

	private TipcSvc()
	{
	}

	public static TipcSrv getSrv()
	{
		return Srv_;
	}

	public static TipcMsg createMsg(int type) throws TipcException
	{
		return new TipcMsg(type);
	}
}
