/*
 * Default user hooks that build a one-line message summary from header values and take the sender
 * id from SenderCompID.
 */
package com.zalrizo.eltrader.engine.fix;

import com.zalrizo.eltrader.engine.IELTUserFunctions;
import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Defines user defined functions that can be overridden by applications
 */
public class FIXDefaultUserFunctions implements IELTUserFunctions {
    /**
     * Joins sequence number, message type, SenderCompID and sending time, each separated by one
     * space.
     */
    public String messageSummary(ELTMessage msg)
    {    
	    StringBuilder sb = new StringBuilder();
	    sb.append(msg.msgSeqNum());
	    sb.append(' ');
	    sb.append(msg.msgType());
	    sb.append(' ');
	    sb.append(msg.senderCompID());
	    sb.append(' ');
	    sb.append(msg.sendingTime());
	    return sb.toString();
    }
    
    /* (non-Javadoc)
     * @see com.zalrizo.eltrader.engine.IELTUserFunctions#getSenderId(com.zalrizo.eltrader.message.ELTMessage)
     */
    public String getSenderId(ELTMessage msg) {
        return msg.senderCompID();
    }
}
