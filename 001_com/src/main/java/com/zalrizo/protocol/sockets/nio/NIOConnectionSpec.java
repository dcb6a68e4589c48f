/*
 * Adds a useDirectBuffer flag to the TCP connection settings, which NIOConnection.open passes to
 * its channel streams; it is false when the attribute is unset.
 */
package com.zalrizo.protocol.sockets.nio;

import com.zalrizo.protocol.sockets.TCPConnectionSpec;
import com.zalrizo.util.xml.XMLData;

/**
 * NIOConnectionSpec class definition.
 */
public class NIOConnectionSpec extends TCPConnectionSpec
{
	static final long serialVersionUID = 1L;
	
    public static final String
        ATTR_USE_DIRECT_BUFFER = "useDirectBuffer";
        
    public NIOConnectionSpec() { }
    
    public NIOConnectionSpec( final XMLData aConfigData )
    {
        super( aConfigData );
    }
    
    public boolean useDirectBuffer()
    {
        return ( configData_.getAttributeBooleanValue( ATTR_USE_DIRECT_BUFFER, false ) );
    }
    
    public void setUseDirectBuffer( final boolean f )
    {
        configData_.setAttributeValue( ATTR_USE_DIRECT_BUFFER, f );
    }
    
    /**
     * TCPConnectionSpec.clone also clones the config data, so the copy's settings can change
     * independently.
     */
    public NIOConnectionSpec clone()
    {
        return ( NIOConnectionSpec )super.clone();
    }
}
