/*
 * Client side of remote recovery: implements the local recoverable-component contract by
 * forwarding onRecovery to a remote IRMIRecoverableComponent obtained through an RMI lookup. The
 * remote stub is cached in a volatile field, and null means disconnected. connect fills the field,
 * while disconnect or a failed remote call clears it, so the next call looks the stub up again.
 */
package com.zalrizo.recovery.rmi;

import com.zalrizo.recovery.IRecoverableComponent;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import java.rmi.RemoteException;

public class RMIRecoveryOutwardAdapter extends RMIOutwardAdapterBase implements IRecoverableComponent {

    private volatile IRMIRecoverableComponent remoteComponent;

    public RMIRecoveryOutwardAdapter(RMIOutwardAdapterConfigProvider cfgProvider) {
        super(cfgProvider);
    }

    public boolean isConnected() {
        return null != remoteComponent;
    }

    @Override
    public void connect() throws CannotConnectException {
        // If lookup throws, the assignment never happens and the field keeps its previous value.
        remoteComponent = (IRMIRecoverableComponent)RMIUtilityFunctions.lookup(this);
    }

    @Override
    public void disconnect() {
        remoteComponent = null;
    }

    @Override
    public String getStringReference() {
        // While disconnected, this passes a null stub to the conversion.
        return RMIUtilityFunctions.object_to_string(remoteComponent);
    }

    @Override
    public void onRecovery(String requester) {
        try {
            // Each (re)connect and each failed call counts as an attempt
            int i = 0;
            // Starting connected, a first failure raises i to 1 and logs a warning; the next pass
            // reconnects (i=2) and tries once more, and a second failure makes i 3 and logs an
            // error. Starting disconnected, the connect sets i to 1, so one failed call makes it
            // 2, logs an error and ends the loop.
            while(i < 2) {
                if(!isConnected()) {
                    connect();
                    i++;
                }

                try {
                    remoteComponent.recover(requester);
                    return;
                } catch(RemoteException re) {
                    // Dropping the stub makes the next pass perform a fresh lookup.
                    remoteComponent = null;
                    if(++i > 1) {
                        GlobalSystem.getLogFacility().error().write(0, "Unable to communicate with the recovery component.");
                        GlobalSystem.getLogFacility().error().write(0, re);
                    } else {
                        GlobalSystem.getLogFacility().warning().write(2, new Object[] { "Connection to recovery has dropped, attempting to reconnect: ", re.getMessage() });
                    }
                }
            }
        } catch(CannotConnectException cce) {
            // A failed lookup ends the whole method at any point; it is logged and not rethrown.
            GlobalSystem.getLogFacility().error().write(0, "Authenticator inaccessible.");
            GlobalSystem.getLogFacility().error().write(0, cce);
        }
    }
}
