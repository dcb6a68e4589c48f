/*
 * Exposes a local IAppAdmin to remote callers by forwarding each IRMIAppAdmin call to it. Incoming
 * remote operators are wrapped as outward adapters before they reach appAdmin. Operators returned
 * by appAdmin are wrapped as exported inward adapters from one shared factory. Where a method
 * declares CannotConnectException or OperatorNotFoundException, it rethrows them unchanged; other
 * failures are logged and rethrown as RemoteException with the original as cause.
 */
package com.zalrizo.appadmin.rmi;

import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.ComponentReadyState;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.IComponentOperator;
import com.zalrizo.appadmin.exception.OperatorNotFoundException;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.rmi.RMIUtilityFunctions;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import java.rmi.RemoteException;

public class RMIInwardAppAdminAdapter extends RMIInwardAdapterBase implements IRMIAppAdmin {
    public RMIInwardAppAdminAdapter(IAppAdmin appAdmin, RMIInwardAdapterConfigProvider adapterConfigProvider) {
        super(adapterConfigProvider);
        this.appAdmin = appAdmin;
    }

    /**
     * The remote operator becomes a connected outward adapter first. If that connect fails, the
     * CannotConnectException lands in the generic catch and reaches the caller as a
     * RemoteException, because this method does not declare it.
     */
    public synchronized String recoverComponentOperator(IRMIComponentOperator componentOperator, String componentOperatorData) throws RemoteException {
        try {
            return RMIUtilityFunctions.convertXMLDataToRMI(appAdmin.recoverComponentOperator(componentOperatorAdapterFactory.createOutwardRmiAdapter(componentOperator), RMIUtilityFunctions.convertXMLDataToJava(componentOperatorData)));
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    /**
     * Follows the same path as recoverComponentOperator but calls
     * appAdmin.registerComponentOperator; each call builds a fresh outward adapter, so registering
     * the same stub twice yields two adapters.
     */
    public synchronized String registerComponentOperator(IRMIComponentOperator componentOperator, String componentOperatorData) throws RemoteException {
        try {
            return RMIUtilityFunctions.convertXMLDataToRMI(appAdmin.registerComponentOperator(componentOperatorAdapterFactory.createOutwardRmiAdapter(componentOperator), RMIUtilityFunctions.convertXMLDataToJava(componentOperatorData)));
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    /**
     * Only RuntimeException is wrapped here, so CannotConnectException keeps its type for the
     * caller. Like the other mutating calls, this one is synchronized on the adapter and so
     * serialized with registration and unregistration.
     */
    public synchronized void notifyComponentOperatorIsReady(String handle, String componentOperatorData) throws RemoteException, CannotConnectException {
        try {
            appAdmin.notifyComponentOperatorIsReady(handle, RMIUtilityFunctions.convertXMLDataToJava(componentOperatorData));
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public synchronized void notifyComponentOperatorIsUnavailable(String handle) throws RemoteException, CannotConnectException {
        try {
            appAdmin.notifyComponentOperatorIsUnavailable(handle);
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }

    }

    public synchronized void unregisterComponentOperator(String handle) throws RemoteException, CannotConnectException {
        try {
            // The operator is fetched and passed to the factory before appAdmin drops the handle.
            // If the lookup throws OperatorNotFoundException, the generic handler logs it and
            // turns it into a RemoteException, and unregisterComponentOperator is never reached.
            IComponentOperator adapter =
                appAdmin.getComponentOperator(handle);
            componentOperatorAdapterFactory.destroyInwardAdapter(adapter);
            appAdmin.unregisterComponentOperator(handle);
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public synchronized IRMIComponentOperator getComponentOperator(String handle) throws RemoteException, CannotConnectException, OperatorNotFoundException {
        try {
            // Because the factory caches inward adapters per operator object, repeated lookups
            // that yield the same operator return the same exported adapter.
            return componentOperatorAdapterFactory.createInwardRmiAdapter(appAdmin.getComponentOperator(handle));
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(OperatorNotFoundException e) {
            throw e;
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    /**
     * The read-only getters are not synchronized, so they can run while a registration or
     * unregistration holds the adapter's lock.
     */
    public String[] getComponentOperatorList() throws RemoteException, CannotConnectException {
        try {
            return appAdmin.getComponentOperatorList();
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }


    public ComponentOperatorData[] getComponentOperatorDataList() throws RemoteException, CannotConnectException {
        try {
            return appAdmin.getComponentOperatorDataList();
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public String getComponentOperatorData(String handle) throws RemoteException, CannotConnectException, OperatorNotFoundException {
        try {
            Object ret = null;
            // The data goes back as the string form of its XML data, not through
            // convertXMLDataToRMI as in registration.
            return appAdmin.getComponentOperatorData(handle).toXMLData().toString();
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(OperatorNotFoundException e) {
            throw e;
        }
        catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public ComponentReadyState[] getComponentReadyStateList() throws CannotConnectException, RemoteException {
        try {
            return appAdmin.getComponentReadyStateList();
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    /**
     * Neither this nor forcePingComponents declares CannotConnectException, so any exception from
     * appAdmin reaches the caller as a RemoteException.
     */
    public long getServerTime() throws RemoteException {
        try {
            return appAdmin.getServerTime();
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    public int forcePingComponents() throws RemoteException {
        try {
            return appAdmin.forcePingComponents();
        }
        catch(Exception e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }

    /**
     * OperatorNotFoundException is rethrown as is, which lets the caller tell a missing operator
     * from a transport failure.
     */
    public String getComponentOperatorHandle(int handle) throws RemoteException, CannotConnectException, OperatorNotFoundException {
        try {
            return appAdmin.getComponentOperatorHandle(handle);
        }
        catch(CannotConnectException e) {
            throw e;
        }
        catch(OperatorNotFoundException e) {
            throw e;
        }
        catch(RuntimeException e) {
            GlobalSystem.getLogFacility().error().write(e);
            throw new RemoteException(e.getMessage(),e);
        }
    }
    
    private IAppAdmin appAdmin = null;
    /**
     * One factory per adapter instance, so its inward-adapter cache is shared by every
     * getComponentOperator call here.
     */
    private RMIComponentOperatorAdapterFactory componentOperatorAdapterFactory = new RMIComponentOperatorAdapterFactory();
}
