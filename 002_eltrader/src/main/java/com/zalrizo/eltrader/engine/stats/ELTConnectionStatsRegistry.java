/*
 * Keeps one AtomicReference per connection name, holding that connection's ELTConnectionStats
 * while stats are enabled for it and null otherwise. initialize fills the map from the engine's
 * connection list and registers a listener that repeats the refresh on every configuration event.
 * A refresh only changes referents and reuses existing reference objects, so a reference obtained
 * once keeps tracking its connection.
 */
package com.zalrizo.eltrader.engine.stats;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class ELTConnectionStatsRegistry {

    /**
     * Created eagerly; until initialize runs, every lookup yields an empty reference.
     */
    private static final ELTConnectionStatsRegistry instance = new ELTConnectionStatsRegistry();

    public static ELTConnectionStatsRegistry getInstance() {
        return instance;
    }

    public void initialize() {
        // Runs before logging so the logged key set reflects the first refresh.
        refreshConnections();
        ELTSystem.getLogFacility().info().write("Monitoring statistics for connections: " + statsReferences.keySet());
        ELTSystem.getEngineProxy().addConfigurationListener(new IEventListener() {
            @Override
            public void onEvent(Object eventContext) {
                ELTConnectionStatsRegistry.this.refreshConnections();
            }
        });
    }

    // Returns null if connection's stats are not enabled.
    public ELTConnectionStats getConnectionStats(ELTConnectionName connectionName) {
        // Goes through getConnectionStatsReference, so asking for an unknown name registers an
        // empty reference for it.
        return getConnectionStatsReference(connectionName).get();
    }

    // Never changes for a given connection. If that connection's stats become [un]available, just the stats reference's referent is changed.
    public synchronized AtomicReference<ELTConnectionStats> getConnectionStatsReference(ELTConnectionName connectionName) {
        AtomicReference<ELTConnectionStats> result = statsReferences.get(connectionName);
        if (result == null) {
            result = new AtomicReference<ELTConnectionStats>();
            statsReferences.put(connectionName, result);
        }
        return result;
    }

    /**
     * Builds a new map and swaps it in at the end, under the same lock as
     * getConnectionStatsReference.
     */
    private synchronized void refreshConnections() {
        Map<ELTConnectionName, AtomicReference<ELTConnectionStats>> newStatsReferences = new HashMap<ELTConnectionName, AtomicReference<ELTConnectionStats>>();
        ELTConnectionName[] connectionNames = ELTSystem.getEngineProxy().getConnectionNameList(GlobalSystem.getUserTicket());

        // A null list leaves every existing entry to be carried over below with its stats cleared.
        if (connectionNames != null) {
            for (ELTConnectionName connectionName: connectionNames) {
                // Reusing the existing reference keeps it the same object callers already hold.
                AtomicReference<ELTConnectionStats> ref = statsReferences.get(connectionName);
                if (ref == null) {
                    ref = new AtomicReference<ELTConnectionStats>();
                }
                newStatsReferences.put(connectionName, ref);

                if (ELTEngineUtil.getConnectionConfig(connectionName).isStatsEnabled()) {
                    // Existing stats are kept across refreshes, so their counts survive; a
                    // connection re-enabled after being disabled gets a newly created
                    // ELTConnectionStats.
                    if (ref.get() == null) {
                        ref.set(new ELTConnectionStats());
                    }
                } else {
                    ref.set(null);
                }
            }
        }
        // Names missing from the list are carried over into the new map with their stats cleared.
        for (Map.Entry<ELTConnectionName, AtomicReference<ELTConnectionStats>> entry : statsReferences.entrySet()) {
            if (!newStatsReferences.containsKey(entry.getKey())) {
                entry.getValue().set(null);
                newStatsReferences.put(entry.getKey(), entry.getValue());
            }
        }
        statsReferences = newStatsReferences;
    }

    /**
     * Not final because refreshConnections replaces it; entries are never removed, so a name seen
     * once stays, possibly with a null referent.
     */
    private Map<ELTConnectionName, AtomicReference<ELTConnectionStats>> statsReferences = new HashMap<ELTConnectionName, AtomicReference<ELTConnectionStats>>();

    private ELTConnectionStatsRegistry() {
    }
}
