/*
 * Exposes a local entitlement loader over RMI. attachAdapters reads adapter entries from XML
 * configuration, wraps the loader in one adapter per entry and connects each one. Remote callers
 * then reach getEntitlementEntities, which compares imprints and builds the request map handed to
 * the loader.
 */
package com.zalrizo.recorddata.entitlement.rmi;

import com.zalrizo.recorddata.entitlement.IRDEntitlementLoader;
import com.zalrizo.rmi.RMIInwardAdapterBase;
import com.zalrizo.rmi.RMIInwardAdapterConfigProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class RMIInwardEntitlementLoaderAdapter extends RMIInwardAdapterBase implements IRMIEntitlementLoader
{
    private final IRDEntitlementLoader loader;

    private static final String ADAPTER_LIST_TAG = "InwardAdapterList";
    private static final String ADAPTER_TAG = "InwardAdapter";

    public static void attachAdapters(IRDEntitlementLoader loader, XMLData cfg)
    {
        XMLData[] adapterLists = cfg.getChildrenByTagName(ADAPTER_LIST_TAG);
        // Each InwardAdapterList element may hold several InwardAdapter entries, and every entry
        // in every list gets its own adapter.
        for (int i = 0, l = adapterLists.length; i < l; ++i)
        {
            XMLData[] adapters = adapterLists[i].getChildrenByTagName(ADAPTER_TAG);
            for (XMLData adapter : adapters)
            {
                try
                {
                    new RMIInwardEntitlementLoaderAdapter(new RMIInwardAdapterConfigProvider(adapter), loader).connect();
                }
                catch (CannotConnectException e)
                {
                    // A failed connect is only logged, so the remaining adapters are still
                    // attempted.
                    GlobalSystem.getLogFacility().error().write(0, e);
                }
            }
        }
    }

    public RMIInwardEntitlementLoaderAdapter(RMIInwardAdapterConfigProvider config, IRDEntitlementLoader loader)
    {
        super(config);
        this.loader = loader;
    }

    public Result getEntitlementEntities(boolean forceFull, long lastImprint, String facilityName, Collection<String> recordNames) throws RemoteException
    {
        long imprint = loader.getImprint();
        // Equal imprints mean the caller is up to date, and null tells it to keep what it has. The
        // imprint is read before loading, so the reply carries the value seen at the start.
        if (imprint == lastImprint)
            return null; //// NOTE: no new entitlements
        // LinkedHashMap keeps the caller's record order. A repeated record name collapses to one
        // entry, and each entry maps to a fresh empty list.
        final Map<String, Collection<String>> map = new LinkedHashMap<String, Collection<String>>();
        for (final String recordName : recordNames)
            map.put(recordName, new ArrayList<String>());
        return new Result(imprint, loader.loadEntities(map, facilityName));
    }
}
