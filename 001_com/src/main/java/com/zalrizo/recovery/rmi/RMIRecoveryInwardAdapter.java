/*
 * Receives recover calls over RMI and hands them to a local recoverable component. Each remote
 * call is logged with the requester's name and then passed straight to onRecovery, with no checks
 * or retries of its own.
 */
package com.zalrizo.recovery.rmi;

import com.zalrizo.recovery.IRecoverableComponent;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;

import java.rmi.RemoteException;

public class RMIRecoveryInwardAdapter extends RMIInwardAdapterBase implements IRMIRecoverableComponent, IMiddlewareAdapter {

    private final IRecoverableComponent recoveryComponent;

    /**
     * The wrapped component is kept for the adapter's whole life, and the config provider goes to
     * the RMI base class.
     */
    public RMIRecoveryInwardAdapter(RMIInwardAdapterConfigProvider cfgProvider, IRecoverableComponent recoveryComponent) {
        super(cfgProvider);
        this.recoveryComponent = recoveryComponent;
    }

    @Override
    public void recover(String requester) throws RemoteException {
        GlobalSystem.getLogFacility().info().write("Received request to recover "+requester);
        recoveryComponent.onRecovery(requester);
    }
}
