/*
 * Plain holder of message type, protocol version and body length; type starts invalid, version
 * empty.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;

public class ELTMessageTypeInfo {

    public String msgType;

    public String protocolVersion;

    public int bodyLength;

    public ELTMessageTypeInfo() {
        msgType = ELT.msgInvalid;
        protocolVersion = "";
    }

}
