/*
 * Recovery endpoint for a process that is not the recovery server. The constructor builds a
 * resource name from the configured prefix, the process type and the unique id. It exposes this
 * object through an RMI inward adapter under that name and registers an uninitializer that removes
 * the directory reference at shutdown. Handlers are kept per action name, and onRecovery runs the
 * matching handler.
 */
package com.zalrizo.recovery;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.recovery.rmi.RMIRecoveryInwardAdapter;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecoverableComponent implements IRecoverableComponent, IRecoveryNotificationHandlerRegistry
{
    /**
     * A ConcurrentHashMap lets register and onRecovery run on different threads without extra
     * locking.
     */
    private final Map<String, IRecoveryNotificationHandler> notificationHandlers
        = new ConcurrentHashMap<String, IRecoveryNotificationHandler>();
    private final RMIRecoveryInwardAdapter inwardAdapter;
    private final String recoveryRef;
    
    RecoverableComponent( RecoverableComponentXMLConfigProvider configProvider) throws CannotConnectException
    {
        final RMIInwardAdapterConfigProvider inwardAdapterConfigProvider = configProvider.getInwardAdapterConfig();
        // Example: prefix "Recovery/", process type P and id 7 give "Recovery/P.7". The reference
        // puts the object directory in front of this, and that full path is where the server later
        // finds it.
        final String resourceName = configProvider.getResourceNamePrefix() + GlobalSystem.getProcessType() + '.' + GlobalSystem.getUniqueId();
        recoveryRef = configProvider.getResourceObjectDir() + resourceName;
        // The adapter name is set on the config before the adapter is built from it.
        inwardAdapterConfigProvider.setAdapterName(resourceName);
        inwardAdapter = new RMIRecoveryInwardAdapter(inwardAdapterConfigProvider, this);
        // A failed connect throws CannotConnectException out of the constructor, so no
        // uninitializer is registered in that case.
        inwardAdapter.connect();
        
        GlobalSystem.registerUninitializer(
            new IUninitializer()
            {
                @Override
                public void uninitialize()
                {
                    try
                    {
                        // The reference is removed only if it still exists, and a directory error
                        // is only logged, so it does not break the rest of the shutdown.
                        if (SimpleDirectoryAccess.containsResource(recoveryRef))
                        {
                            GlobalSystem.getLogFacility().warning().write("Attempting to remove recovery reference " + recoveryRef);
                            SimpleDirectoryAccess.removeResource(recoveryRef);
                        }
                    }
                    catch (DirectoryException ex)
                    {
                        GlobalSystem.getLogFacility().error().write(ex);
                    }
                }
            });
    }
    
    @Override
    public IRecoveryNotificationHandler register( String actionName, IRecoveryNotificationHandler handler)
    {
        GlobalSystem.getLogFacility().info().write("Registering recovery notification handler for " + actionName);
        // Replaces any handler already registered under the same name and returns the previous
        // one, or null. A null name or handler makes ConcurrentHashMap throw NullPointerException.
        return notificationHandlers.put( actionName, handler);
    }
    
    @Override
    public void onRecovery( String actionName)
    {
        final IRecoveryNotificationHandler notificationHandler = notificationHandlers.get(actionName);
        // An action with no registered handler is ignored and nothing is logged.
        if (null != notificationHandler)
        {
            GlobalSystem.getLogFacility().warning().write("Handler processing request to recover " + actionName);
            // Any Throwable from the handler is logged and swallowed, so the completion message is
            // still written and the caller never sees the failure.
            try
            {
                notificationHandler.onRecovery();
            }
            catch (Throwable th)
            {
                GlobalSystem.getLogFacility().error().write(th);
            }
            
            GlobalSystem.getLogFacility().warning().write("Completed request to recover " + actionName);
        }
    }
    
    @Override
    public String getRecoveryRef()
    {
        return recoveryRef;
    }
}
