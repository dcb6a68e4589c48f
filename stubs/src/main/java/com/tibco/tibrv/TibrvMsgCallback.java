// Stand-in for TIBCO Rendezvous (com.tibco.tibrv.TibrvMsgCallback): what a listener calls for each message.
package com.tibco.tibrv;

public interface TibrvMsgCallback
{
	void onMsg(TibrvListener listener, TibrvMsg msg);
}
