package com.zalrizo.eltrader.engine;

import com.zalrizo.util.IValueProvider;

/**
 * This exception is thrown when a connection is not connected.
 * It exposes one value through the value provider:
 * <ul> 
 * <li> name, which is the name of the connection.
 * </ul>
 */
public class ELTNotConnectedException extends ELTEngineException
{
    //----------------------------------------------------------------------
    //
    // Static fields class
    //
    //----------------------------------------------------------------------
    private static final long serialVersionUID = 1L;
    /**
     * Error key handed to the base exception class.
     */
    protected static final String NOT_CONNECTED_ERROR = "NotConnectedError";
    /**
     * Key under which the value provider returns the connection name.
     */
    protected static final String NAME = "name";
    
    //----------------------------------------------------------------------
    //
    // Fields
    //
    //----------------------------------------------------------------------
    private String connectionName;
    
    
    //----------------------------------------------------------------------
    //
    // Construction
    //
    //----------------------------------------------------------------------
    public ELTNotConnectedException(String connectionName)
    {
        super(NOT_CONNECTED_ERROR);
        this.connectionName = connectionName;
    }
    

    //----------------------------------------------------------------------
    //
    // Overridden parent methods
    //
    //----------------------------------------------------------------------
    public IValueProvider getValueProvider()
    {
        // A new provider is made per call; it reads connectionName from this exception.
        return new IValueProvider()
        {
            public Object getValue(Object param)
            {
                // param must not be null or this throws NullPointerException; any key other than
                // NAME gives null.
                if (param.equals(NAME))
                    return connectionName;
                return null;
            }
        };
    }
}
