package com.zalrizo.protocol.sockets;

import com.zalrizo.protocol.IConnectionSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.net.Socket;
import java.net.SocketException;

/**
 * TCPConnectionSpec class definition.
 *
 * @see #getInputBufferSize(Socket)
 * @see #getConfigData()
 */
public class TCPConnectionSpec implements IConnectionSpec
{
	/**
	 * Serialization version; change it only when the serialized form changes incompatibly.
	 */
	static final long serialVersionUID = 1L;
	
    public static final String
        ATTR_INPUT_BUFFER_LIMIT = "inputBufferLimit";
    public static final String
        ATTR_OUTPUT_BUFFER_LIMIT = "outputBufferLimit";
    public static final String
        ATTR_INPUT_BUFFER_SIZE = "inputBufferSize";
    public static final String
        ATTR_OUTPUT_BUFFER_SIZE = "outputBufferSize";
    /**
     * A size of zero means no size is configured; callers such as NIOConnection.open then fall
     * back to the socket's own buffer size.
     */
    public static final int
        DEFAULT_INPUT_BUFFER_SIZE = 0;
    public static final int
        DEFAULT_OUTPUT_BUFFER_SIZE = 0;
    /**
     * The default limit caps any configured or socket-derived size at 8192 bytes unless the limit
     * attribute is set to zero or a negative value.
     */
    public static final int
        DEFAULT_INPUT_BUFFER_LIMIT = 8192;
    public static final int
        DEFAULT_OUTPUT_BUFFER_LIMIT = 8192;
    protected XMLData
        configData_;
        
    /**
     * Creates a spec with an empty config data.
     */
    public TCPConnectionSpec()
    {
        // The default config is a bare Connection element, so every attribute read falls back to
        // its default.
        this( XMLData.valueOf( "<?xml version=\"1.0\"?>\n<Connection/>" ) );
    }
    
    /**
     * Creates a spec with the given XMLData, and sets the config data of this
     * spec to the given data.
     * @param aConfigData The XMLData created initially providing details about
     * this connection.
     */
    public TCPConnectionSpec( XMLData aConfigData )
    {
        // The XMLData is kept by reference, so setters write through to the caller's document;
        // clone copies it.
        configData_ = aConfigData;
    }
    
    public String getImplementation()
    {
        return ( configData_.getAttributeStringValue( "implementation" ) );
    }
    
    /**
     * Gets the input buffer size.
     * @return The input buffer size.
     */
    public int getInputBufferSize()
    {
        return ( getInputBufferSize( DEFAULT_INPUT_BUFFER_SIZE ) );
    }

    /**
     * Gets the input buffer size from the given Socket object.
     * If the input buffer size is not set, gets the default size
     * from the given Socket object.
     * @param aSocket The <code>Socket</code> object from which default
     * input buffer size is to be obtained.
     * @return The input buffer size.
     * @exception SocketException If the input buffer size cannot be
     * obtained from the given <code>Socket</code> object.
     * @see Socket#getReceiveBufferSize()
     */
    public int getInputBufferSize( Socket aSocket )
        throws SocketException
    {
        // The socket's receive buffer size is used only when no size attribute is set, and the
        // limit still caps it, e.g. 65536 from the socket becomes 8192.
        return ( getInputBufferSize( aSocket.getReceiveBufferSize() ) );
    }
    
    /**
     * Gets the input buffer size.
     * If the input buffer size is not set, it uses the specified default
     * value and returns it.
     * @param aDefaultValue The default input buffer size.
     * @return The input buffer size.
     */
    public int getInputBufferSize( int aDefaultValue )
    {
        // An explicitly set size wins over aDefaultValue, but it is still subject to the limit
        // below.
        int result = configData_.getAttributeIntValue(
            ATTR_INPUT_BUFFER_SIZE, aDefaultValue );
        int inputBufferLimit = getInputBufferLimit();
        
        // Only a positive limit caps; a limit of zero or less leaves the size uncapped, e.g. size
        // 20000 with limit 0 stays 20000.
        if ( 0 < inputBufferLimit && inputBufferLimit < result )
            result = inputBufferLimit;
            
        return ( result );
    }
    
    /**
     * Gets the input buffer limit.
     * A positive limit caps the input buffer size.
     * @return The input buffer limit.
     */
    public int getInputBufferLimit()
    {
        return 
            ( configData_.getAttributeIntValue( 
                ATTR_INPUT_BUFFER_LIMIT, DEFAULT_INPUT_BUFFER_LIMIT ) );
    }
    
    /**
     * Sets the input buffer size.
     * @param aSize The input buffer size.
     */
    public void setInputBufferSize( int aSize )
    {
        configData_.setAttributeValue( ATTR_INPUT_BUFFER_SIZE, aSize );
    }
    
    /**
     * Sets the input buffer limit.
     * A positive limit caps the input buffer size.
     * @param aSize The input buffer limit.
     */
    public void setInputBufferLimit( int aSize )
    {
        configData_.setAttributeValue( ATTR_INPUT_BUFFER_LIMIT, aSize );
    }

    /**
     * Gets the output buffer size.
     * @return The output buffer size.
     */
    public int getOutputBufferSize()
    {
        return ( getOutputBufferSize( DEFAULT_OUTPUT_BUFFER_SIZE ) );
    }
    
    /**
     * Gets the output buffer size from the given <code>Socket</code> object.
     * If the output buffer size is not set, gets the default size
     * from the given <code>Socket</code> object.
     * @return The output buffer size.
     * @exception SocketException If the output buffer size cannot be obtained
     * from the given <code>Socket</code>.
     * @see Socket#getSendBufferSize()
     */
    public int getOutputBufferSize( Socket aSocket )
        throws SocketException
    {
        // The socket's send buffer size is used only when no size attribute is set, and the limit
        // still caps it.
        return ( getOutputBufferSize( aSocket.getSendBufferSize() ) );
    }
    
    /**
     * Gets the output buffer size.
     * If the output buffer size is not set, it uses the specified default
     * value and returns it.
     * @param aDefaultValue The default output buffer size.
     * @return The output buffer size.
     */
    public int getOutputBufferSize( int aDefaultValue )
    {
        int result = configData_.getAttributeIntValue(
            ATTR_OUTPUT_BUFFER_SIZE, aDefaultValue );
        int outputBufferLimit = getOutputBufferLimit();
        
        // Same rule as the input side: only a positive limit smaller than the size replaces it.
        if ( 0 < outputBufferLimit && outputBufferLimit < result )
            result = outputBufferLimit;
            
        return ( result );
    }
    
    /**
     * Gets the output buffer limit.
     * A positive limit caps the output buffer size.
     * @return The output buffer limit.
     */
    public int getOutputBufferLimit()
    {
        return 
            ( configData_.getAttributeIntValue( 
                ATTR_OUTPUT_BUFFER_LIMIT, DEFAULT_OUTPUT_BUFFER_LIMIT ) );
    }
    
    /**
     * Sets the output buffer size.
     * @param aSize The output buffer size.
     */
    public void setOutputBufferSize( int aSize )
    {
        configData_.setAttributeValue( ATTR_OUTPUT_BUFFER_SIZE, aSize );
    }

    /**
     * Sets the output buffer limit.
     * A positive limit caps the output buffer size.
     * @param aSize The output buffer limit.
     */
    public void setOutputBufferLimit( int aSize )
    {
        configData_.setAttributeValue( ATTR_OUTPUT_BUFFER_LIMIT, aSize );
    }
    
    public TCPConnectionSpec clone()
    {
        try
        {
            TCPConnectionSpec result = ( TCPConnectionSpec )super.clone();
            
            // The config data is cloned so that changes to the copy's attributes do not reach this
            // spec.
            result.configData_ = configData_.clone();
            return result;
        }
        catch ( CloneNotSupportedException e )
        {
            GlobalSystem.getLogFacility().error().write( e );
            // Callers get null rather than an exception if cloning is refused.
            return null;
        }
    }
    
    public XMLData getConfigData()
    {
        return configData_;
    }
}
