/*
 * Lets a loader implement only one of the two loadEntities forms. implLoadEntitiesS answers the
 * map form by calling the single-entity form once per entry. implLoadEntitiesM answers the single
 * form by wrapping it in a one-entry map. The map form routes to implLoadEntitiesS by default, so
 * a subclass must supply one form itself; sending both forms through these helpers makes them call
 * each other endlessly.
 */
package com.zalrizo.recorddata.entitlement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class RDAbstractEntitlementLoader implements IRDEntitlementLoader {

    @Override
    public <T extends Collection<String>, M extends Map<String, T>> M loadEntities(M entityMap,
            String requestedServiceName) {
        return implLoadEntitiesS(entityMap, requestedServiceName);
    }

    protected <T extends Collection<String>> T implLoadEntitiesM(String entityID, String requestedServiceName,
            T entityEntitlements) {
        Map<String, T> m = new HashMap<>(1);
        m.put(entityID, entityEntitlements);

        // Reassigned because the map form may return a new map instead of the one passed in.
        m = loadEntities(m, requestedServiceName);
        return m.get(entityID);
    }

    protected <T extends Collection<String>, M extends Map<String, T>> M implLoadEntitiesS(M entityMap,
            String requestedServiceName) {
        for (Map.Entry<String, T> e : entityMap.entrySet()) {
            // Writing back through the entry replaces each value without changing the keys, so the
            // loop can update the map it is iterating.
            e.setValue(loadEntities(e.getKey(), requestedServiceName, e.getValue()));
        }

        return entityMap;
    }

}
