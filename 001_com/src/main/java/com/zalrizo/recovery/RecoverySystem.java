/*
 * Static entry point that sets up recovery once per process, and only when the system property
 * recoveryIsActive is true. A process whose directory system is not remote becomes the recovery
 * server, and any other process becomes a recoverable component. Both initialize methods run the
 * same steps and share one flag under the class lock, so whichever runs first does the setup and
 * later calls do nothing.
 */
package com.zalrizo.recovery;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

public class RecoverySystem
{
    private static final String recoveryIsActiveKey = "recoveryIsActive";
    
    /**
     * Guarded by the class lock in both initialize methods; once it is true, no setup runs again.
     */
    private static boolean initialized = false;
    private static RecoveryServer server;
    private static RecoverableComponent recoverableComponent;

    public static synchronized void initialize( XMLData data)
    {
        // Boolean.getBoolean reads a JVM system property and is true only for the text "true",
        // ignoring case.
        if (!initialized && Boolean.getBoolean(recoveryIsActiveKey))
        {
            // The flag is set before construction, so a construction that fails is not retried and
            // its getter keeps returning null.
            initialized = true;
            if (isServer())
            {
                final RecoveryServerXMLConfigProvider configProvider = new RecoveryServerXMLConfigProvider(data);
                try
                {
                    server = new RecoveryServer(configProvider);
                }
                catch (DirectoryException dex)
                {
                    GlobalSystem.getLogFacility().error().write(dex);
                }
            }
            else
            {
                final RecoverableComponentXMLConfigProvider configProvider = new RecoverableComponentXMLConfigProvider(data);
                try
                {
                    recoverableComponent = new RecoverableComponent(configProvider);
                }
                catch (CannotConnectException ccex)
                {
                    GlobalSystem.getLogFacility().error().write(ccex);
                }
            }
        }
    }
    
    /**
     * Runs the same steps as initialize and uses the same flag, so calling both methods sets
     * recovery up only once.
     */
    public static synchronized void initializeRecoverableComponent( XMLData data)
    {
        if (!initialized && Boolean.getBoolean(recoveryIsActiveKey))
        {
            initialized = true;
            if (isServer())
            {
                final RecoveryServerXMLConfigProvider configProvider = new RecoveryServerXMLConfigProvider(data);
                try
                {
                    server = new RecoveryServer(configProvider);
                }
                catch (DirectoryException dex)
                {
                    GlobalSystem.getLogFacility().error().write(dex);
                }
            }
            else
            {
                final RecoverableComponentXMLConfigProvider configProvider = new RecoverableComponentXMLConfigProvider(data);
                try
                {
                    recoverableComponent = new RecoverableComponent(configProvider);
                }
                catch (CannotConnectException ccex)
                {
                    GlobalSystem.getLogFacility().error().write(ccex);
                }
            }
        }
    }
    
    /**
     * Null unless this process is the server and its construction succeeded.
     */
    public static final IRecoveryServer getRecoveryServer()
    {
        return server;
    }
    
    /**
     * Null unless this process is a component and its adapter connected.
     */
    public static final IRecoveryNotificationHandlerRegistry getNotificationHandlerRegistry()
    {
        return recoverableComponent;
    }
    
    public static boolean isServer()
    {
        // Any process whose directory system is local is taken as the recovery server.
        return !DirectorySystem.isRemote();
    }
    
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RecoverySystem()
    {}
}
