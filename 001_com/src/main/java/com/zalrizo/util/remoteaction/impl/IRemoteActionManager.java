package com.zalrizo.util.remoteaction.impl;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.remoteaction.IRemoteActionSpec;

/**
 * Implemented by both the local manager and its RMI wrapper; specs are Serializable so they can
 * cross JVMs.
 */
public interface IRemoteActionManager
{
    /**
     * Gets name.
     * 
     * @throws CannotConnectException
     */
    public String getName() throws CannotConnectException;

    /**
     * Performs an action with spec.
     * 
     * @throws CannotConnectException
     * @throws RemoteActionIsNotRegisteredException
     */
    public void performAction(String actionName, IRemoteActionSpec spec) throws CannotConnectException, RemoteActionIsNotRegisteredException, Exception;
}
