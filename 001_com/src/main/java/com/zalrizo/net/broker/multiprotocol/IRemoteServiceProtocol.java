/*
 * One protocol version handler: it reports its version string and handles normal and error bodies,
 * writing to the given output.
 */
package com.zalrizo.net.broker.multiprotocol;

import com.zalrizo.net.broker.link.ICommunicationOutput;

import java.util.Iterator;

public interface IRemoteServiceProtocol
{
    String getProtocolVersion();
    
    void execute( ICommunicationOutput out, String origin, String target, Iterator<String> body);
    
    void error( ICommunicationOutput out, String origin, String dest, Iterator<String> body);
}
