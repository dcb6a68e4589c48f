package com.zalrizo.util.remoteaction;

import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIServiceExporter;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.remoteaction.impl.IRemoteActionManager;
import com.zalrizo.util.remoteaction.impl.RemoteActionIsNotRegisteredException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Gathers common functionality of all actions to be performed remotely. Should be used as follows:
 * <ul>
 * <li>implement actions by deriving appropriate IRemoteAction for the outer action arguments</li>
 * <li>register actions in this manager</li>
 * </ul>
 * </p>
 * 
 * <p>
 * When sharing is enabled, the manager exports itself through RMI so that its registered actions can be performed from remote JVMs.
 * </p>
 * 
 * @see IRemoteAction
 */
public class RemoteActionManager implements IRemoteActionManager
{
    private String name;
    private Map<String, IRemoteAction> actions = new HashMap<String, IRemoteAction>();

    public RemoteActionManager(String name) throws CannotConnectException
    {
        // Sharing is on by default, so this constructor exports over RMI and may throw
        // CannotConnectException.
        this(name, true);
    }

    public RemoteActionManager(String name, boolean share) throws CannotConnectException
    {
        this.name = name;
        if (share)
        {
            // Exported before construction finishes; later registrations still work because the
            // wrapper forwards to this manager.
            new RemoteActionManagerDistributed(name, this);
        }
    }

    public void registerAction(String actionName, IRemoteAction action)
    {
        // Action names are unique per manager; a second registration is rejected.
        if (actions.containsKey(actionName))
            throw new IllegalArgumentException("Action with name = \"" + actionName + "\" is already registered.");
        actions.put(actionName, action);
    }

    public String getName()
    {
        return this.name;
    }

    public void performAction(String actionName, IRemoteActionSpec spec) throws Exception
    {
        IRemoteAction action = this.actions.get(actionName);
        // An unknown name fails with the manager's name in the message.
        if (action == null)
            throw new RemoteActionIsNotRegisteredException(this.name, actionName);
        action.perform(spec);
    }

    /**
     * Distributes remote action manager using RMI mechanism. Responsible for exporting calls to remote JVM's using RMI.
     */
    public static class RemoteActionManagerDistributed implements IRemoteActionManager
    {
        private final String name;
        private final IRemoteActionManager manager;

        public RemoteActionManagerDistributed(String name, IRemoteActionManager manager) throws CannotConnectException
        {
            this.name = name;
            this.manager = manager;
            RMIInwardAdapterConfigProvider configProvider = new RMIInwardAdapterConfigProvider();
            // For name "orders" the adapter is "RemoteActionManager_orders".
            configProvider.setAdapterName("RemoteActionManager_" + name);
            RMIServiceExporter exporter = new RMIServiceExporter(this, IRemoteActionManager.class, configProvider);
            // Connects immediately, so a connection failure aborts the owning manager's
            // constructor.
            exporter.connect();
        }
        
        public void performAction(String actionName, IRemoteActionSpec spec) throws Exception
        {
            this.manager.performAction(actionName, spec);
        }

        public String getName() throws CannotConnectException
        {
            return this.name;
        }
    }
}
