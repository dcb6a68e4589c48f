/*
 * Opens outgoing connections as NIOConnection objects and registers an NIO socket factory through
 * NIOConnection's helper when needed.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.IConnectorSpec;
import com.zalrizo.protocol.sockets.TCPConnectionSpec;
import com.zalrizo.protocol.sockets.TCPConnector;
import com.zalrizo.util.sockets.SocketFactoryManager;

import java.io.IOException;
import java.net.Socket;

/**
 * NIOConnector class definition.
 *
 * @see com.zalrizo.util.sockets.SocketFactoryManager
 */
public class NIOConnector extends TCPConnector
{
    public NIOConnector( final IConnectorSpec aSpec, final IConnectionHandler aHandler )
    {
        super( aSpec, aHandler );
    }
    
    protected IConnection createConnection()
        throws IOException
    {
        // The cast requires the connector spec to be an NIOConnectorSpec.
        final TCPConnectionSpec connectionSpec =
            ( ( NIOConnectorSpec )spec_ ).createConnectionSpec();
        final Socket s = SocketFactoryManager.createClientSocket( spec_.getConfigData() );
        
        // Socket.getChannel is non-null only when the factory built the socket from a
        // SocketChannel, and NIOConnection needs that channel.
        return new NIOConnection( connectionSpec, s.getChannel() );
    }
    
    protected void checkSocketFactoryManagerInitialized( final IConnectorSpec aSpec )
    {
        NIOConnection.checkSocketFactoryManagerInitialized(
            aSpec.getConfigData() );
    }
}
