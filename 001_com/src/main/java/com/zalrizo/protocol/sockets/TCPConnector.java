/*
 * Opens outgoing TCP connections for the Connector base class. Each new connection gets its
 * TCPConnectionSpec from the connector spec and its socket from SocketFactoryManager, built from
 * the spec's config data. The constructor may first wrap the handler in a class named by the spec,
 * then calls onReadyForConnection and checks that the socket factory manager is set up.
 */
package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.Connector;
import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.IConnectorSpec;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.sockets.SocketFactoryManager;

import java.io.IOException;

/**
 * TCPConnector class definition.
 *
 * @see com.zalrizo.util.sockets.SocketFactoryManager
 */
public class TCPConnector extends Connector
{
    protected final TCPConnectorSpec
        spec_;
        
    /**
     * Returns the handler unchanged when the spec names no handler class. When a class is named,
     * it is instantiated reflectively through a constructor that takes one IConnectionHandler,
     * with the given handler as its argument.
     */
    protected static IConnectionHandler createHanlderWrapper(final TCPConnectorSpec spec, final IConnectionHandler handler)
    {
        IConnectionHandler result = handler;
        final String connectionHanlderImpl = spec.getConnectionHanlderImpl();
        
        if ( null != connectionHanlderImpl )
        {
            result = ( IConnectionHandler )
                UtilityFunctions.instantiateObject(
                    connectionHanlderImpl, 
                    new Class[] { IConnectionHandler.class },
                    new Object[] { handler } );
        }
        
        return ( result );
    }
    
    public TCPConnector( final IConnectorSpec aSpec, final IConnectionHandler aHandler )
    {
        super( aSpec, createHanlderWrapper( ( TCPConnectorSpec )aSpec, aHandler ) );
        spec_ = ( TCPConnectorSpec )aSpec;
        handler_.onReadyForConnection();
        checkSocketFactoryManagerInitialized( aSpec );
    }
    
    protected IConnectorSpec getSpec()
    {
        return spec_;
    }
    
    protected IConnection createConnection()
        throws IOException
    {
        return new TCPConnection(
            spec_.createConnectionSpec(),
            SocketFactoryManager.createClientSocket( spec_.getConfigData() ) );
    }
    
    protected void checkSocketFactoryManagerInitialized( IConnectorSpec aSpec )
    {
        TCPConnection.checkSocketFactoryManagerInitialized(
            aSpec.getConfigData() );
    }
}
