/*
 * Exports a local IComponentOperator over RMI by forwarding each IRMIComponentOperator call to it,
 * using a default RMIInwardAdapterConfigProvider. Every failure is logged. Most are rethrown as
 * RemoteException with the original as cause, but the two getters return a fallback value when the
 * operator throws CannotConnectException.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.PingDataContainer;
import com.zalrizo.appadmin.schedule.ScheduledCommandList;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

import java.rmi.RemoteException;

public class RMIInwardComponentOperatorAdapter extends RMIInwardAdapterBase implements IRMIComponentOperator {
    public RMIInwardComponentOperatorAdapter(IComponentOperator componentOperator) {
        super(new RMIInwardAdapterConfigProvider());
        this.componentOperator = componentOperator;
    }
    public String executeCommand(UserTicket userTicket, String command) throws RemoteException, CannotConnectException {
        try {
            // Every exception is caught below and reaches the caller as a RemoteException,
            // including the CannotConnectException this method declares.
            return componentOperator.executeCommand(userTicket, command);
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }
    public boolean ping(PingDataContainer pingDataContainer) throws RemoteException {
        try {
            return componentOperator.ping(pingDataContainer);
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public void setScheduledCommands(ScheduledCommandList scheduledCommandList) throws RemoteException {
        try {
            componentOperator.setScheduledCommands(scheduledCommandList);
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public ScheduledCommandList getScheduledCommands() throws RemoteException {
        try {
            // A lost connection is logged and answered with a freshly constructed
            // ScheduledCommandList rather than an exception; any other failure is wrapped as
            // usual.
            return componentOperator.getScheduledCommands();
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(e);
        	return new ScheduledCommandList();
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public String getHandle() throws RemoteException {
        try {
            // On CannotConnectException the error is logged and the caller gets an empty string
            // instead of a handle.
            return componentOperator.getHandle();
        } catch (CannotConnectException e) {
            GlobalSystem.getLogFacility().error().write(e);
        	return "";
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    private IComponentOperator componentOperator;
}
