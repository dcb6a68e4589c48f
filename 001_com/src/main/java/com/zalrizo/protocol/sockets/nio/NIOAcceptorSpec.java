/*
 * Acceptor settings for NIO servers. The port and config-data constructors set serverIsBlocking
 * and clientIsBlocking to true unless they are already set. createConnectionSpec yields
 * NIOConnectionSpec objects, which carry the direct-buffer flag that each accepted NIOConnection
 * reads.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.IConnectionSpec;
import com.zalrizo.protocol.sockets.TCPAcceptorSpec;
import com.zalrizo.util.xml.XMLData;
import lombok.SneakyThrows;

/**
 * NIOAcceptorSpec class definition.
 */
public class NIOAcceptorSpec extends TCPAcceptorSpec
{
	static final long serialVersionUID = 1L;
				
    /**
     * Unlike the other constructors, sets no blocking defaults.
     */
    public NIOAcceptorSpec() { }
    
    public NIOAcceptorSpec( final int aPort )
    {
        super( aPort );
        
        if ( !configData_.isAttributeSet( "serverIsBlocking" ) )
            configData_.setAttributeValue( "serverIsBlocking", true );
            
        if ( !configData_.isAttributeSet( "clientIsBlocking" ) )
            configData_.setAttributeValue( "clientIsBlocking", true );
    }
    
    public NIOAcceptorSpec( final XMLData aConfigData )
    {
        super( aConfigData );
        
        if ( !configData_.isAttributeSet( "serverIsBlocking" ) )
            configData_.setAttributeValue( "serverIsBlocking", true );
            
        if ( !configData_.isAttributeSet( "clientIsBlocking" ) )
            configData_.setAttributeValue( "clientIsBlocking", true );
    }
    
    @SneakyThrows
    public IConnectionSpec createConnectionSpec()
    {
        // A set default spec is cloned and returned as it is; NIOConnection.open casts it to
        // NIOConnectionSpec, so it must be one.
        if ( null != defaultConnectionSpec_ )
            return ( ( IConnectionSpec )defaultConnectionSpec_.clone() );
            
        XMLData d = configData_.getDocumentPart( "Connection", false );
        
        if ( null == d )
            d = XMLData.valueOf( "<?xml version=\"1.0\"?>\n<Connection/>" );
            
        return new NIOConnectionSpec( d );
    }
    
    public NIOAcceptorSpec clone()
    {
        return ( NIOAcceptorSpec )super.clone();
    }
}
