/*
 * Accepts incoming TCP connections through the NIO channel of the server socket that TCPAcceptor
 * creates, and returns each one as an NIOConnection. Once the server socket exists, the channel's
 * blocking mode picks one of two strategies: a plain blocking accept, or a selector that waits for
 * accept readiness. With either strategy, the accepted socket gets the parameters from the
 * acceptor's config data and a fresh connection spec. Closing goes through the chosen strategy,
 * which closes the base acceptor and any selector it owns.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.IAcceptorSpec;
import com.zalrizo.protocol.IConnection;
import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.sockets.TCPAcceptor;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * NIOAcceptor class definition.
 */
public class NIOAcceptor extends TCPAcceptor
{
    protected IAcceptor
        acceptor_;
        
    public NIOAcceptor( final IAcceptorSpec aSpec, final IConnectionHandler aHandler )
    {
        super( aSpec, aHandler );
    }
    
    protected void checkSocketFactoryManagerInitialized( final IAcceptorSpec aSpec )
    {
        NIOConnection.checkSocketFactoryManagerInitialized(
            aSpec.getConfigData() );
    }
    
    protected void createServerSocket( final XMLData aConfigData )
        throws IOException
    {
        super.createServerSocket( aConfigData );
        
        final ServerSocketChannel channel = getServerChannel();
        // The blocking mode is read once, here, so later changes to the channel's mode do not
        // switch strategies.
        acceptor_ = channel.isBlocking() ?
            createBlockingAcceptor( channel )
            :
            createNonBlockingAcceptor( channel );
    }
    
    protected IConnection accept()
        throws IOException
    {
        return acceptor_.accept();
    }
    
    /**
     * Requires createServerSocket to have run, since acceptor_ is assigned there.
     */
    public synchronized void close()
        throws Exception
    {
        acceptor_.close();
    }
    
    /**
     * ServerSocket.getChannel returns a channel only when the socket was created through a
     * ServerSocketChannel.
     */
    public final ServerSocketChannel getServerChannel()
    {
        return getServerSocket().getChannel();
    }
    
// (methods) Acceptors
    protected IAcceptor createBlockingAcceptor( final ServerSocketChannel aChannel )
        throws IOException
    {
        return new BlockingAcceptor();
    }
    
    protected IAcceptor createNonBlockingAcceptor( final ServerSocketChannel aChannel )
        throws IOException
    {
        return new NonBlockingAcceptor( aChannel );
    }

// (internals) Acceptors
    protected interface IAcceptor
    {
        public IConnection accept()
            throws IOException;
            
        public void close()
            throws Exception;
    }
    
    protected class BlockingAcceptor implements IAcceptor
    {
        public IConnection accept()
            throws IOException
        {
            // On a blocking channel, accept waits until a client connects.
            final SocketChannel channel = getServerChannel().accept();
            
            SocketFactoryManager.setAcceptedSocketParameters(
                channel.socket(), spec_.getConfigData() );
                
            return new NIOConnection(
                spec_.createConnectionSpec(),
                channel );
        }
        
        public void close()
            throws Exception
        {
            NIOAcceptor.super.close();
        }
    }
    
    /**
     * Owns a selector used only by this acceptor, with the server channel registered for OP_ACCEPT
     * alone.
     */
    protected class NonBlockingAcceptor implements IAcceptor
    {
        protected final Selector
            selector_;
        protected final SelectionKey
            key_;
            
        protected NonBlockingAcceptor( final ServerSocketChannel aChannel )
            throws IOException
        {
            selector_ = Selector.open();
            key_ = aChannel.register( selector_, SelectionKey.OP_ACCEPT );
        }
        
        public IConnection accept()
            throws IOException
        {
            // Each pass waits in select for ready keys. A select that returns zero, or a selector
            // closed before the check, ends the loop, and accept then returns null.
            while ( selector_.isOpen() && 0 < selector_.select() )
            {
                final Iterator i = selector_.selectedKeys().iterator();
                
                while ( i.hasNext() )
                {
                    if ( key_ == i.next() )
                    {
                        // The selector never clears its selected set itself, so the key is removed
                        // here to let a later select report it again.
                        i.remove();
                        
                        final SocketChannel channel = getServerChannel().accept();
                        
                        SocketFactoryManager.setAcceptedSocketParameters(
                            channel.socket(), spec_.getConfigData() );
                            
                        return new NIOConnection(
                            spec_.createConnectionSpec(),
                            channel );
                    }
                }
            }
            
            return null;
        }
        
        public void close()
            throws Exception
        {
            NIOAcceptor.super.close();
            
            if ( selector_.isOpen() )
                selector_.close();
        }
    }
}
