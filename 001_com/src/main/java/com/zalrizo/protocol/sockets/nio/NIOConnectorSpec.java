/*
 * Connector settings for NIO clients. The address-and-port and config-data constructors set
 * clientIsBlocking to true unless it is already set. createConnectionSpec returns
 * NIOConnectionSpec objects for NIOConnector to use.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.sockets.TCPConnectionSpec;
import com.zalrizo.protocol.sockets.TCPConnectorSpec;
import com.zalrizo.util.xml.XMLData;
import lombok.SneakyThrows;

/**
 * NIOConnectorSpec class definition.
 */
public class NIOConnectorSpec extends TCPConnectorSpec
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Sets no clientIsBlocking default.
     */
    public NIOConnectorSpec() {}
    
    public NIOConnectorSpec( final String anAddress, final int aPort )
    {
        super( anAddress, aPort );
        
        if ( !configData_.isAttributeSet( "clientIsBlocking" ) )
            configData_.setAttributeValue( "clientIsBlocking", true );
    }
    
    public NIOConnectorSpec( final XMLData aConfigData )
    {
        super( aConfigData );
        
        if ( !configData_.isAttributeSet( "clientIsBlocking" ) )
            configData_.setAttributeValue( "clientIsBlocking", true );
    }
    
    @SneakyThrows
    public TCPConnectionSpec createConnectionSpec()
    {
        // A set default spec is cloned and cast only to TCPConnectionSpec, but NIOConnection.open
        // further needs it to be an NIOConnectionSpec.
        if ( null != defaultConnectionSpec_ )
            return ( ( TCPConnectionSpec )defaultConnectionSpec_.clone() );
            
        XMLData d = configData_.getDocumentPart( "Connection", false );
        
        if ( null == d )
            d = XMLData.valueOf( "<?xml version=\"1.0\"?>\n<Connection/>" );
            
        return new NIOConnectionSpec( d );
    }
    
    public NIOConnectorSpec clone()
    {
        return ( ( NIOConnectorSpec )super.clone() );
    }
}
