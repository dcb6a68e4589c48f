/*
 * Holds the settings for outgoing TCP connections as attributes on the XML config data kept by
 * ConnectorSpec: remote and local address and port, the socket factory name and an optional
 * connection handler class. Setters write these attributes and getters read them back.
 * createConnectionSpec builds the per-connection spec from the config's Connection part.
 */
package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.ConnectorSpec;
import com.zalrizo.protocol.IConnectionSpec;
import com.zalrizo.util.xml.XMLData;
import lombok.SneakyThrows;

/**
 * TCPConnectorSpec class definition.
 */
public class TCPConnectorSpec extends ConnectorSpec
{
	static final long serialVersionUID = 1L;
	
    public static final String
        ATTR_CLIENT_REMOTE_ADDRESS = "clientRemoteAddress";
    public static final String
        ATTR_CLIENT_REMOTE_PORT = "clientRemotePort";
    public static final String
        ATTR_CLIENT_LOCAL_ADDRESS = "clientLocalAddress";
    public static final String
        ATTR_CLIENT_LOCAL_PORT = "clientLocalPort";
    public static final String
        ATTR_FACTORY_NAME = "socketFactoryName";
    public static final String
        ATTR_CONNECTION_HANDLER_IMPL = "connectionHandlerImpl";
        
    public TCPConnectorSpec()
    {
        this( null );
    }
    
    public TCPConnectorSpec( final String anAddress, final int aPort )
    {
        this( null );
        setRemoteAddress( anAddress );
        setRemotePort( aPort );
    }
    
    public TCPConnectorSpec( final XMLData aConfigData )
    {
        super( aConfigData );
    }
    
    @SneakyThrows
    public IConnectionSpec createConnectionSpec()
    {
        // When a default connection spec is set, a clone of it is returned instead of a spec built
        // from the config.
        if ( null != defaultConnectionSpec_ )
            return ( ( IConnectionSpec )defaultConnectionSpec_.clone() );
            
        XMLData d = configData_.getDocumentPart( "Connection", false );
        
        // A null part means the config has no Connection element, so the spec starts from an empty
        // one and the connection gets TCPConnectionSpec defaults.
        if ( null == d )
            d = XMLData.valueOf( "<?xml version=\"1.0\"?>\n<Connection/>" );
            
        return new TCPConnectionSpec( d );
    }
    
    public void setRemoteAddress( final String anAddress )
    {
        configData_.setAttributeValue( ATTR_CLIENT_REMOTE_ADDRESS, anAddress );
    }
    
    public String getRemoteAddress()
    {
        return ( configData_.getAttributeStringValue( ATTR_CLIENT_REMOTE_ADDRESS ) );
    }
    
    public void setRemotePort( final int i )
    {
        configData_.setAttributeValue( ATTR_CLIENT_REMOTE_PORT, i );
    }
    
    /**
     * The port is written through the int setter but read back as the attribute's string form.
     */
    public String getRemotePort()
    {
        return ( configData_.getAttributeStringValue( ATTR_CLIENT_REMOTE_PORT ) );
    }
    
    public void setLocalAddress( final String anAddress )
    {
        configData_.setAttributeValue( ATTR_CLIENT_LOCAL_ADDRESS, anAddress );
    }
    
    public String getLocalAddress()
    {
        return ( configData_.getAttributeStringValue( ATTR_CLIENT_LOCAL_ADDRESS ) );
    }
    
    public void setLocalPort( final int i )
    {
        configData_.setAttributeValue( ATTR_CLIENT_LOCAL_PORT, i );
    }
    
    public String getLocalPort()
    {
        return ( configData_.getAttributeStringValue( ATTR_CLIENT_LOCAL_PORT ) );
    }
    
    public void setSocketFactoryName( final String aName )
    {
        configData_.setAttributeValue( ATTR_FACTORY_NAME, aName );
    }
    
    public String getSocketFactoryName()
    {
        // Falls back to the factory name StandardSocket when the attribute is unset.
        return ( configData_.getAttributeStringValue( ATTR_FACTORY_NAME, "StandardSocket" ) );
    }
    
    public void setConnectionHanlderImpl( final String anImplementation )
    {
        configData_.setAttributeValue( ATTR_CONNECTION_HANDLER_IMPL, anImplementation );
    }
    
    public String getConnectionHanlderImpl()
    {
        // Null when unset, which TCPConnector.createHanlderWrapper takes to mean the handler is
        // used without a wrapper.
        return ( configData_.getAttributeStringValue( ATTR_CONNECTION_HANDLER_IMPL, null ) );
    }
    
    @SneakyThrows
    public TCPConnectorSpec clone()
    {
        final TCPConnectorSpec result = ( TCPConnectorSpec )super.clone();
        
        if ( null != defaultConnectionSpec_ )
            result.setDefaultConnectionSpec( ( IConnectionSpec )defaultConnectionSpec_.clone() );
            
        return result;
    }
}
