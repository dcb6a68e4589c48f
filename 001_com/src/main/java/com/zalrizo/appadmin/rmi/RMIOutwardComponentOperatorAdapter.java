/*
 * Presents a remote component operator, reached through an IRMIComponentOperator stub, as a local
 * IComponentOperator, so the AppAdmin side can hold all its operators through one interface. Each
 * constructor fills remoteOperator, from a stub or from a string reference, and chooses the
 * execution listener. Each forwarding method turns a RemoteException into a
 * CannotConnectException, and executeCommand reports every command to the listener before and
 * after the remote call.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.AppAdmin;
import com.zalrizo.appadmin.ICommandExecutionListener;
import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.PingDataContainer;
import com.zalrizo.appadmin.schedule.ScheduledCommandList;
import com.zalrizo.rmi.RMIOutwardAdapterBase;
import com.zalrizo.rmi.RMIOutwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UserTicket;

import java.net.SocketTimeoutException;
import java.rmi.RemoteException;

/**
 * This class is used to be able to communicate with a remote transport
 * layer type component as an IComponentOperator object. This allows
 * the ApplicationAdmin to make and mange all subcomponents using 
 * a common, stored IComponentOperator interface without worrying about 
 * the details of the underlying implementation.
 */
public class RMIOutwardComponentOperatorAdapter
extends 
    RMIOutwardAdapterBase 
implements
    IComponentOperator
{
    /**
     * Create an outward adapter from a simple string reference.
     * @param inRefString The string representation of this object.
     */
    public RMIOutwardComponentOperatorAdapter(String inRefString)
    {
        // A fresh config provider is given the same reference string, so the provider and the
        // decoded stub stay in step.
        super(new RMIOutwardAdapterConfigProvider());
        remoteOperator = 
            (IRMIComponentOperator) RMIUtilityFunctions.string_to_object(inRefString);
        configProvider_.setRemoteReference(inRefString);
        initExecutionListener();
    }

    /**
     * Creates an outward adapter from the remote component operator
     * itself.  
     * @param remoteOperator The Component Operator that this 
     * adapter wraps and will forward commands to.
     */
    public RMIOutwardComponentOperatorAdapter(IRMIComponentOperator remoteOperator)
    { 
        super(new RMIOutwardAdapterConfigProvider());
        this.remoteOperator = remoteOperator;
        // The reverse direction: the stub is turned into a string for the provider.
        configProvider_.setRemoteReference(this.getStringReference());
        initExecutionListener();
    }
    
    public RMIOutwardComponentOperatorAdapter(RMIOutwardAdapterConfigProvider provider)
    {
        super(provider);
        // The stub is decoded from the reference already stored in the given provider.
        this.remoteOperator = (IRMIComponentOperator)RMIUtilityFunctions.string_to_object(configProvider_.getRemoteReference());
        initExecutionListener();
    }

    private void initExecutionListener()
    {
        // Chosen once at construction. The global AppAdmin is the listener only when it is an
        // AppAdmin instance; otherwise the shared default listener is used. Later changes to the
        // global AppAdmin do not affect this adapter.
        executionListener = GlobalSystem.getAppAdmin() instanceof AppAdmin ? 
                (ICommandExecutionListener)(AppAdmin)GlobalSystem.getAppAdmin() : ICommandExecutionListener.DefaultListener_;        
    }
    
    public void connect()
    throws CannotConnectException
    {
        // After disconnect() the stub is null and connect() fails here. It never decodes a new
        // stub; it only checks the existing one with a ping carrying no data.
        if (remoteOperator == null)
        {
            throw new CannotConnectException("Empty RMI component operator reference!");
        }
        try
        {
            remoteOperator.ping(null);
        }
        catch (RemoteException re)
        {
            throw new CannotConnectException(re);
        }
    }
    
    public void disconnect()
    {
        remoteOperator = null;
    }

    public String executeCommand(UserTicket ticket, String commandRequest)
    throws CannotConnectException
    {
        try 
        {
            // getHandle is its own remote call, so each command makes two round trips. If it
            // fails, the CannotConnectException is raised before beforeExecution runs.
            String handle = getHandle();
            executionListener.beforeExecution(handle, ticket, commandRequest);
            String response = remoteOperator.executeCommand(ticket, commandRequest);
            // Runs only when the remote call returned; a RemoteException skips it.
            executionListener.afterExecution(handle, ticket, commandRequest, response);
            return response;
        } 
        catch (RemoteException re) 
        {
        	throw new CannotConnectException(re);
        }
    }

    public boolean ping(PingDataContainer pingData) throws CannotConnectException
    {
        try 
        {
            return remoteOperator.ping(pingData);
        } 
        catch (Exception re) 
        {
            GlobalSystem.getLogFacility().warning().write("Exception during RMIOutwardComponentOperatorAdapter.ping() : " + re.getMessage());
            // Every failure is logged first. A RemoteException whose cause is present and is not a
            // SocketTimeoutException yields false. A timeout, a RemoteException with no cause, or
            // any other exception is rethrown as a CannotConnectException.
            if (isRecoverablePingFailure(re))
            {
                return false;
            }
    	    throw new CannotConnectException(re);
        }
    }

    /**
     * For example, a RemoteException wrapping a java.net.ConnectException gives true, while one
     * wrapping a SocketTimeoutException, or one with no cause, gives false.
     */
    private static boolean isRecoverablePingFailure(Exception re)
    {
        boolean result = false;
        
        if (re instanceof RemoteException)
        {
            Throwable cause = ((RemoteException)re).getCause();
            result = cause != null && !(cause instanceof SocketTimeoutException);
        }
        
        return result;
    }
    
    public void setScheduledCommands(ScheduledCommandList commandList) throws CannotConnectException
    {
        try 
        {
            remoteOperator.setScheduledCommands(commandList);
        } 
        catch (RemoteException re) 
        {
            throw new CannotConnectException(re);
        }
    }
    
    public ScheduledCommandList getScheduledCommands() throws CannotConnectException
    {
        try 
        {
            return remoteOperator.getScheduledCommands();
        } 
        catch (RemoteException re) 
        {
            throw new CannotConnectException(re);
        }
    }
    
    public String getHandle() throws CannotConnectException
    {
        try  
        {	
            return remoteOperator.getHandle();
        } 
        catch (RemoteException re) 
        {
        	throw new CannotConnectException(re);
        }
    }

    public String getStringReference()
    {
        return RMIUtilityFunctions.object_to_string(remoteOperator);
    }

    private IRMIComponentOperator remoteOperator;
    private ICommandExecutionListener executionListener;
}
