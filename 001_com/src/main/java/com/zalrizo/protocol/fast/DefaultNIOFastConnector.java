/*
 * Adds no behavior of its own: an NIOConnector whose only constructor passes the spec and handler
 * to the superclass.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.IConnectorSpec;
import com.zalrizo.protocol.sockets.nio.NIOConnector;

public class DefaultNIOFastConnector extends NIOConnector
{
	public DefaultNIOFastConnector(IConnectorSpec connectorSpec, IConnectionHandler connectionHandler)
	{
		super(connectorSpec, connectionHandler);
	}
}
