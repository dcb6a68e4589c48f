package com.zalrizo.rmi;

import com.zalrizo.util.GlobalDefs;

/**
 *
 * Constants for configuration and creation of RMI files
 */
public class RMIDefs extends GlobalDefs
{
    //names of RMI-configuration
    public final static String CFG_PROTOCOL = "rmi://";
    public final static String CFG_REGISTRY_HOST = "registryHost";
    public final static String CFG_REGISTRY_PORT = "registryPort";
    public final static String CFG_USE_RMIREGISTRY = "useRMIRegistry";
    public final static String CFG_SERVER_PORT = "serverPort";

    public final static String DEFAULT_REGISTRY_HOST = "localhost";
    /**
     * Standard RMI registry port.
     */
    public final static int DEFAULT_REGISTRY_PORT = 1099;
    /**
     * Port 0 lets the system pick any free port for the exported server.
     */
    public final static int DEFAULT_SERVER_PORT = 0;
    public final static String DEFAULT_NAME = "rmiDefault";

}
