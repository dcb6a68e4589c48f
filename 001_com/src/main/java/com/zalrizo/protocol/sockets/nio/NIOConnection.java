/*
 * Wraps a SocketChannel as a TCP connection whose streams read and write through the channel with
 * NIO buffers. open sizes those buffers from the NIOConnectionSpec and falls back to the socket's
 * own buffer sizes. The output accessors report how much of the output buffer is in use. A static
 * helper registers an NIO socket factory when the configured factory name is not registered.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.IConnectionSpec;
import com.zalrizo.protocol.sockets.TCPConnection;
import com.zalrizo.util.sockets.NIOSocketFactory;
import com.zalrizo.util.sockets.SocketChannelBufferedInputStream;
import com.zalrizo.util.sockets.SocketChannelBufferedOutputStream;
import com.zalrizo.util.sockets.SocketFactoryManager;
import com.zalrizo.util.xml.XMLData;

import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * NIOConnection class definition.
 */
public class NIOConnection extends TCPConnection implements INIOConnection
{
    public NIOConnection( final IConnectionSpec aSpec, final SocketChannel aSocketChannel )
    {
        super( aSpec, aSocketChannel.socket() );
    }
    
    protected String initializeDescription( final IConnectionSpec aSpec, final Socket aSocket )
    {
        return
            ( "NIO r=" + aSocket.getRemoteSocketAddress() + ", " +
                "l=" + aSocket.getLocalSocketAddress() );
    }
    
    public final SocketChannel getChannel()
    {
        return getSocket().getChannel();
    }
    
    public synchronized void open()
        throws Exception
    {
        // The cast requires an NIOConnectionSpec, which the NIO acceptor and connector specs
        // create.
        final NIOConnectionSpec spec = ( NIOConnectionSpec )spec_;
        final SocketChannel channel = socket_.getChannel();
        // Uses the inputBufferSize attribute, or else the socket's receive buffer size, capped by
        // a positive limit. For example, a receive size of 65536 with the default limit of 8192
        // gives 8192. A size of zero or less selects the stream constructor without a size.
        int size = spec.getInputBufferSize( socket_ );
        
        inputStream_ = ( 0 < size ) ?
            new SocketChannelBufferedInputStream(
                channel, spec.useDirectBuffer(), size )
            :
            new SocketChannelBufferedInputStream(
                channel, spec.useDirectBuffer() );
                
        size = spec.getOutputBufferSize( socket_ );
        
        // A non-positive output size is replaced by the socket's send buffer size.
        outputStream_ = new SocketChannelBufferedOutputStream(
            channel, spec.useDirectBuffer(),
            ( 0 < size ) ? size : channel.socket().getSendBufferSize(), 0 );
    }
    
    public int getOutputStreamCount()
    {
        final SocketChannelBufferedOutputStream s = getChannelOutputStream();
        // The buffer's position is the number of bytes written into the output buffer so far.
        return ( s.getBuffer().position() );
    }
    
    public int getOutputStreamCapacity()
    {
        return ( getChannelOutputStream().getCapacity() );
    }
    
    public int getOutputStreamRemainingCapacity()
    {
        return ( getChannelOutputStream().getRemainingCapacity() );
    }
    
    public final SocketChannelBufferedInputStream getChannelInputStream()
    {
        return ( SocketChannelBufferedInputStream )getInputStream();
    }
    
    public final SocketChannelBufferedOutputStream getChannelOutputStream()
    {
        return ( SocketChannelBufferedOutputStream )getOutputStream();
    }
    
// (internals)
    protected static void checkSocketFactoryManagerInitialized( final XMLData aConfigData )
    {
        // When the configured factory name is not registered, builds a Bootstrap document with one
        // factory named NIOSocket that uses NIOSocketFactory and empty SocketParameters, then
        // initializes the manager with it.
        if ( !SocketFactoryManager.isSocketFactoryRegistered(
            aConfigData.getAttributeStringValue( "socketFactoryName" ) ) )
        {
            XMLData d = XMLData.valueOf( "<?xml version=\"1.0\"?>\n<SocketFactory/>" );
            
            d.setAttributeValue( "implementation", NIOSocketFactory.class.getName() );
            d.setAttributeValue( "socketFactoryName", "NIOSocket" );
            d.addData( XMLData.valueOf( "<?xml version=\"1.0\"?>\n<SocketParameters/>" ) );
            
            XMLData dFactories = XMLData.valueOf( "<?xml version=\"1.0\"?>\n<SocketFactoryList/>" );
            
            dFactories.addData( d );
            
            d = XMLData.valueOf( "<?xml version=\"1.0\"?>\n<Bootstrap/>" );
            d.addData( dFactories );
            SocketFactoryManager.initialize( d );
        }
    }
}
