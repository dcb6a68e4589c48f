/*
 * Remote contract the administrator uses to reach a component operator: run a command for a user
 * ticket, ping it with data, set or read its scheduled command list, and ask for its handle.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.PingDataContainer;
import com.zalrizo.appadmin.schedule.ScheduledCommandList;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.UserTicket;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRMIComponentOperator extends Remote {
    String executeCommand(UserTicket userTicket, String command) throws RemoteException, CannotConnectException;
    boolean ping(PingDataContainer pingDataContainer) throws RemoteException;
    void setScheduledCommands(ScheduledCommandList scheduledCommandList) throws RemoteException;
    ScheduledCommandList getScheduledCommands() throws RemoteException;
    String getHandle() throws RemoteException;
}
