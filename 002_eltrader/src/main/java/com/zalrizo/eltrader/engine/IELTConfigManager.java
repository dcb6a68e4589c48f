package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.util.ELTTimeFrames;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;

/**
 * <code>IELTConfigManager</code> defines interface of configuration manager which is used by engine to
 * get start-up engine configuration and to retrieve/update engine and engine proxy configuration.
 */
public interface IELTConfigManager extends IELTConnectionPropertyManager
{
    /**
     * Returns default engine configuration properties.
     * 
     * @return default engine configuration properties encoded in XML format.
     */
    XMLData getDefaults(UserTicket ticket);
    
    /**
     * Gets the names of all connections which were defined for engine.
     * 
     * @param ticket  user ticket.
     * @return list that contains names of all connections which were defined for engine.
     */
    ELTConnectionName[] getConnectionNameList(UserTicket ticket);
    
    /**
     * Gets the list of names of all defined engines.
     * 
     * @param ticket user ticket.
     * @return array of engine names.
     */
    String[] getEngineNameList(UserTicket ticket);
    
    /**
     * Gets the name of the engine to which specified connection is connected.
     * 
     * @param connectionName name of the connection.
     * @return name of engine to which specified connection is connected.
     */
    String getEngineForConnection(String connectionName);
    
    /**
     * Gets the name of the engine proxy to which specified engine is connected.
     * 
     * @param engineName name of the engine.
     * @return name of engine proxy to which specified engine is connected.
     */
    String getEngineProxyForEngine(String engineName);
    
    /**
     * Adds the name of the engine with specified properties to be served by engine.
     * 
     * @param ticket           user ticket.
     * @param engineName       name of the engine.
     * @param engineProperties engine properties in XML format.
     */
    void addEngineName(UserTicket ticket, String engineName, XMLData engineProperties);

    /**
     * Removes the name of the engine from the list of names of engine which are served by engine.
     * 
     * @param ticket     user ticket.
     * @param engineName name of the engine.
     */
    void removeEngineName(UserTicket ticket, String engineName);
    
    /**
     * Sets the configuration properties for specified engine.
     * 
     * @param ticket     user ticket.
     * @param engineName name of the engine.
     * @param properties engine configuration properties in XML format.
     */
    void setEngineProperties(UserTicket ticket, String engineName, XMLData properties);

    /**
     * Returns configuration properties for specified engine.
     * 
     * @param ticket     user ticket.
     * @param engineName name of the engine.
     * @return engine configuration properties for specified engine.
     */
    XMLData getEngineProperties(UserTicket ticket, String engineName);
    
    /**
     * Adds the name of connection with specified properties to be served by engine.
     * 
     * @param ticket               user ticket.
     * @param connectionName       name of the connection.
     * @param connectionProperties connection properties in XML format.
     */
    void addConnectionName(UserTicket ticket, ELTConnectionName connectionName, XMLData connectionProperties);

    /**
     * Removes the name of the connection from the list of names of connection which are served by engine.
     * 
     * @param ticket         user ticket.
     * @param connectionName name of the connection.
     */
    void removeConnectionName(UserTicket ticket, ELTConnectionName connectionName);

    /**
     * Returns an array of names of all engine proxies specified in engine configuration.
     * 
     * @param ticket  user ticket.
     * @return an array of names of all engine proxies specified in engine configuration.
     */
    String[] getEngineProxyNameList(UserTicket ticket);

    /**
     * Adds the name of the engine proxy with specified properties to be served by engine.
     * 
     * @param ticket                user ticket.
     * @param engineProxyName       name of the engine proxy.
     * @param engineProxyProperties engine proxy properties in XML format.
     * @see #removeEngineProxyName(UserTicket, String)
     */
    void addEngineProxyName(UserTicket ticket, String engineProxyName, XMLData engineProxyProperties);

    /**
     * Removes the name of the engine proxy from the list of names of engine proxies which are served by engine.
     * 
     * @param ticket          user ticket.
     * @param engineProxyName name of the engine proxy.
     * @see #addEngineProxyName(UserTicket, String, XMLData)
     */
    void removeEngineProxyName(UserTicket ticket, String engineProxyName);
    
    /**
     * Sets configuration properties for specified engine proxy.
     * 
     * @param ticket          user ticket.
     * @param engineProxyName name of the engine proxy.
     * @param properties      engine proxy configuration properties in XML format.
     * @see #getEngineProxyProperties(UserTicket, String)
     */
    void setEngineProxyProperties(UserTicket ticket, String engineProxyName, XMLData properties);

    /**
     * Returns configuration properties for specified engine proxy.
     * 
     * @param ticket          user ticket.
     * @param engineProxyName name of the engine proxy.
     * @return engine proxy configuration properties in XML format.
     * @see #setEngineProxyProperties(UserTicket, String, XMLData)
     */
    XMLData getEngineProxyProperties(UserTicket ticket, String engineProxyName);
    
    /**
     * Returns engine configuration properties.
     * 
     * @param ticket  user ticket.
     * @return engine configuration properties in XML format.
     * @see #setProperties(UserTicket, XMLData)
     */
    XMLData getProperties(UserTicket ticket);
    
    /**
     * Sets engine configuration properties.
     * 
     * @param ticket     user ticket.
     * @param properties engine configuration properties in XML format.
     * @see #getProperties(UserTicket)
     */
    void setProperties(UserTicket ticket, XMLData properties);

    /**
     * Returns the name of the protocol version that must be used by connection with specified name.
     * 
     * @param connectionName name of the connection.
     * @return name of the protocol version that must be used by specified connection.
     */
    String getProtocolVersion(ELTConnectionName connectionName);

    /**
     * Returns identifier of specified connection.
     * 
     * @param connectionName name of the connection.
     * @return identifier of specified connection.
     */
    String getConnectionId(ELTConnectionName connectionName);

    /**
     * Returns connection name by connection identifier.
     *
     * @param connectionId - identifier of connection.
     * @return name of the connection.
     */
    ELTConnectionName getConnectionName(String connectionId);

    /**
     * Returns the maximum sending queue size for the specified connection.
     * 
     * @param ticket         user ticket.
     * @param connectionName name of the connection.
     * @return the maximum sending queue size for the specified connection.
     */
    int getSendingQueueThreshold(UserTicket ticket, ELTConnectionName connectionName);

    /**
     * Returns the names of fault tolerance clusters which are defined in engine configuration.
     * 
     * @param ticket user ticket.
     * @return the names of fault tolerance clusters which are defined in engine configuration.
     */
    String[] getFaultToleranceClusterNameList(UserTicket ticket);

    /**
     * Returns configuration properties of the fault tolerance cluster with specified name.
     * 
     * @param ticket user ticket.
     * @param clusterName name of the fault tolerance cluster.
     * @return configuration properties of the fault tolerance cluster with specified name.
     */
    XMLData getFaultToleranceClusterProperties(UserTicket ticket, String clusterName);

    /**
     * Returns the name of the fault tolerance cluster to which engine proxy with specified name belongs.
     * 
     * @param ticket          user ticket.
     * @param engineProxyName the name of the engine proxy.
     * @return the name of the fault tolerance cluster to which engine proxy with specified name belongs.
     */
    String getFaultToleranceClusterNameForEngineProxy(UserTicket ticket, String engineProxyName);

    /**
     * Returns the name of the persistence resource in which states of the fault tolerance clusters
     * must be stored in case of fault tolerance clusters support is on for the engine.
     * 
     * @param ticket user ticket.
     * @return the name of the persistence resource in which states of the fault tolerance clusters
     * must be stored in case of fault tolerance clusters support is on for the engine.
     */
    String getFaultToleranceClusterStateResourceName(UserTicket ticket);
    
    /**
     * Returns the name of the persistence resource in which engine must store application messages in case
     * if it's configured to support persistence.
     * 
     * @param ticket user ticket.
     * @return the name of the persistence resource in which engine must store application messages in case
     * if it's configured to support persistence.
     */
    String getPersistenceResourceName(UserTicket ticket);

    /**
     * Returns configuration of connection with specified name.
     * 
     * @param ticket         user ticket.
     * @param connectionName connection name.
     * @return configuration of connection with specified name.
     */
    IELTConnectionConfig getConnectionConfig(UserTicket ticket, ELTConnectionName connectionName);
    
    /**
     * Reinitializes configuration for all connection names returned by invoking method
     * {@link #getConnectionNameList(UserTicket ticket)} with the same parameter ticket.
     */
    void reinitialize();

    /**
     * Get calendar schedule for specified connection
     *
     * @param connectionName connection name
     * @return ELTTimeFrames object - calendar schedule for specified connection
     */
    ELTTimeFrames getConnectionProdTimeFrames(String connectionName);

    /**
     *
     * Checks is schedule specified
     * @return true if schedule specified
     */
    boolean isAnyProdTimeSet();

    /* The engine calls this method to put a connection into the maintenance mode or to clear it
     *
     *  @param connection connection name
     *  @param maintenance - sets the maintenance mode if true, clears it if false 
     *  @param reason - maintenance reason description - is not used if false is passed to maintenance
    */
    void setMaintenanceMode( ELTConnectionName connection, boolean maintenance, String reason );
    
    /** The engine calls this method to check if a connection is in the maintenance mode

      @param connection connection name
  */
    boolean isMaintenanceMode( ELTConnectionName connection );

    /** The engine calls this method to get the maintenance mode reason description.
     *   It should be called once the isMaintenanceMode() returns true.
     *
     */
    String getMaintenanceReason( ELTConnectionName connection );

    /**
     * Returns the configuration data used to set up global message ID generation.
     */
    XMLData getGlobalMessageIdGeneratorConfigData();
}
