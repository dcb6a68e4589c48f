// Stand-in for SmartSockets (com.smartsockets.TipcProcessCb): a callback that processes messages.
package com.smartsockets;

public interface TipcProcessCb
{
	void process(TipcMsg msg, Object userData);
}
