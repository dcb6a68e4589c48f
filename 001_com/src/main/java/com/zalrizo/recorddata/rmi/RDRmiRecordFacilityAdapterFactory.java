/*
 * Creates RMI adapters for a record facility. An outward adapter is built from its configuration
 * and connected before it is returned. Inward adapters wrapping a local facility are connected,
 * then kept in a map keyed by that facility so they can later be disconnected and removed.
 * Destroying a facility that has no stored adapter does nothing.
 */
package com.zalrizo.recorddata.rmi;

import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.IRDRecordFacilityAdapterFactory;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IMiddlewareAdapter;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory of rmi inward and outward adapters for IRDRecordFacility.
 */
public class RDRmiRecordFacilityAdapterFactory implements IRDRecordFacilityAdapterFactory
{
    public IRDRecordFacility createOutwardAdapter(IOutwardAdapterConfigProvider configProvider) throws CannotConnectException
    {
        IRDRecordFacility result = new RDRmiRecordFacilityOutwardAdapter(configProvider);

        ((RDRmiRecordFacilityOutwardAdapter) result).connect();

        return result;
    }

    public void createInwardAdapter(IInwardAdapterConfigProvider configProvider, IRDRecordFacility inwardInterface)
            throws CannotConnectException
    {
        try
        {
            IMiddlewareAdapter adapter = new RDRmiRecordFacilityInwardAdapter(configProvider, inwardInterface);
            adapter.connect();

            // The adapter is stored only after connect succeeds, so a failed connection leaves no
            // entry.
            inwardAdapters.put(inwardInterface, adapter);
        }
        catch( RemoteException e )
        {
            GlobalSystem.getLogFacility().debug().write(this, e);
            throw new CannotConnectException(e);
        }
    }

    public void destroyInwardAdapter(IRDRecordFacility inwardInterface)
    {
        IMiddlewareAdapter adapter = (IMiddlewareAdapter) inwardAdapters.get(inwardInterface);

        if( adapter != null )
        {
            adapter.disconnect();
            inwardAdapters.remove(inwardInterface);
        }
    }

    /**
     * Raw map from each inward facility to its connected adapter; HashMap lookup depends on the
     * facility's equals and hashCode.
     */
    private Map inwardAdapters = new HashMap(11);
}
