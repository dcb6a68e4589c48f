package com.zalrizo.recorddata.entitlement;

import java.util.Collection;
import java.util.Map;

/**
 * Used for integration with applications side entitlements data loading.
 */
public interface IRDEntitlementLoader {

    /**
     * Tells if some changes on the side of the entitlements source have been detected.
     *
     * @return an integer value that is unique to a specific version of entitlements data;
     *  for instance, a file imprint or date/time stamp or a database schema structure
     *  representative hash.
     */
    long getImprint();

    /**
     * Collection-based loading interface.
     * When called, entitlement loader must ask for the entitlement info lookup for the requested "entityID"
     * on the ent. checker on server side (by using uquid of the ent. checker)
     *
     * @param entityID an entity ID to load entitlement info for.
     * @param entityEntitlements existing entitlement info from the previous load action
     *  or <code>null</code> if this is the initial load.
     * @param <T> corresponding collection type.
     * @return <code>entityEntitlements</code> adjusted by the loader; same as the parameter or a new instance.
     */
    <T extends Collection<String>> T loadEntities(String entityID, String requestedServiceName, T entityEntitlements);

    /**
     * Map-based loading interface.
     * When called, entitlement loader must ask for the entitlement info lookups for the requested "key sets"
     * on the ent. checker on server side (by using uquid of the ent. checker)
     * for corresponding service.

     *
     * @param entityMap entities to load entitlement info for.
     * @param <T> collection type.
     * @param <M> map type.
     * @return <code>entityMap</code> adjusted by the loader; same as the parameter or a new instance.
     */
    <T extends Collection<String>, M extends Map<String, T>> M loadEntities(M entityMap, String requestedServiceName);
}
