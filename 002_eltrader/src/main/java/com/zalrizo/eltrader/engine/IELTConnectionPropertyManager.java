package com.zalrizo.eltrader.engine;

import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

/**
 * <code>IELTConnectionPropertyManager</code> defines interface of connection property manager which
 * is used by engine to get <code>ELTConnection</code> configuration properties of specified connection or
 * list of multiple connections. This interface also provides interface to change those properties.
 */
public interface IELTConnectionPropertyManager
{
    /**
     * Returns default connection configuration properties data.
     * 
     * @param  ticket user ticket.
     * @return default connection configuration properties data as <code>XMLData</code> object.
     */
    XMLData getDefaultConnectionProperties(UserTicket ticket, String protocolName);
    
    /**
     * Returns connection configuration properties data for connection with specified name.
     * 
     * @param  ticket         user ticket.
     * @param  connectionName name of the connection.
     * @return connection configuration properties data for connection with specified name as
     * <code>XMLData</code> object.
     */
    XMLData getConnectionProperties(UserTicket ticket, ELTConnectionName connectionName);
    
    /**
     * Returns connection configuration properties data for connection with specified name.
     * 
     * @param  ticket          user ticket.
     * @param  connectionNames names of the connections.
     * @return connection configuration properties data for connection with specified name.
     */
    XMLData[] getMultipleConnectionProperties(UserTicket ticket, ELTConnectionName[] connectionNames);
    
    /**
     * Sets connection configuration properties data for specified connection.
     * 
     * @param  connectionProps connection configuration properties data that will be assigned to specified
     * connection.
     * @param  ticket          user ticket.
     * @param  connectionName  connection name.
     */
    void setConnectionProperties(UserTicket ticket, ELTConnectionName connectionName, XMLData connectionProps);    
}
