/*
 * Declares the remote call through which a client asks a server for entitlements, and the
 * serializable reply that pairs an imprint with a map from record names to collections of strings.
 */
package com.zalrizo.recorddata.entitlement.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

public interface IRMIEntitlementLoader extends Remote
{
    /**
     * Callers pass the imprint they last received; the adapter in this package returns null when
     * that imprint is still current.
     */
    public Result getEntitlementEntities(boolean forceFull, long lastImprint, String facilityName, Collection<String> recordNames) throws RemoteException;

    public static class Result implements Serializable
    {
        private static final long serialVersionUID = -729334337569564324L;
        private long imprint;
        private final Map<String, Collection<String>> entitlements;
        
        public Result(long imprint, Map<String, Collection<String>> entitlements)
        {
            this.imprint = imprint;
            this.entitlements = entitlements;
        }

        public long imprint()
        {
            return imprint;
        }

        public Map<String, Collection<String>> map()
        {
            return entitlements;
        }
    }
}
