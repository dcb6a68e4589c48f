package com.zalrizo.recorddata.entitlement.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class is used for reflecting changes in entitlements, in automatic way that guarantees non-duplicate entries in
 * the history table.
 * 
 * <p>This implementation is non-synchronized.
 * 
 */
class RDEntitlementDBChangeBatch implements IRDEntitlementDBHelper.IEntitlementChangeBatch {
    /**
     * This defines possible states of changes, so these state machine could be applied appropriately 
     */
    static enum State {
        /**
         * relation was not changed
         */
        KEPT,
        /**
         * it was not initially exist, but has to be added
         */
        ADDED,
        /**
         * it was initially exist, but has to be removed
         */
        REMOVED,
    };

    /**
     * This table is used for easy transitions.
     * 
     * Rows are the current state, columns the requested change, both indexed by {@link #index(State)}.
     */
    static State[][] STATE_TRANSITION_TABLE = new State[][] {
        //                  null  == KEPT      == ADDED     == REMOVED
        /* null        */ { null, State.KEPT, State.ADDED, null        },
        /* KEPT        */ { null, State.KEPT, State.KEPT , State.REMOVED },
        /* ADDED       */ { null, State.KEPT, State.ADDED, null        },
        /* REMOVED     */ { null, State.KEPT, State.KEPT , State.REMOVED },
    };

    /**
     * The helper supplies the starting snapshot of links and performs the final write on commit.
     */
    private final IRDEntitlementDBHelperForBatch batchHelper;
    /**
     * Every state is stored twice, indexed by user and by entity. setState keeps both maps
     * identical, so either view can answer getEntities or getUsers.
     */
    private final Map<String, Map<String, State>> entitiesByUser;
    private final Map<String, Map<String, State>> usersByEntity;
    /**
     * When true, both maps hold the full database snapshot plus pending changes. It is reset only
     * after a successful commit.
     */
    private boolean filled;

    RDEntitlementDBChangeBatch(IRDEntitlementDBHelperForBatch batchHelper) {
        this.batchHelper = batchHelper;
        this.entitiesByUser = newEmptyMap();
        this.usersByEntity = newEmptyMap();
    }

    /**
     * Creates the maps used to index the states
     */
    <K, V> Map<K, V> newEmptyMap() {
        // TreeMap makes iteration sorted by key, so makeBatch emits changes in user, then entity
        // order. It also makes null user or entity keys throw.
        return new TreeMap<K, V>();
    }

    @Override
    public boolean commit(long imprintToUse) {
        // Without a change or a query nothing was loaded, so there is nothing to write and the
        // commit trivially succeeds.
        if (!filled) {
            return true;
        }
        // The state is cleared only on success. After a failed commit the pending changes stay,
        // and commit can be retried.
        boolean ret = batchHelper.executeEntitlementChangeBatch(makeBatch(), imprintToUse);
        if (ret) {
            entitiesByUser.clear();
            usersByEntity.clear();
            // The next change or query reloads the snapshot from the database. Changes made by
            // others in the meantime are then picked up.
            filled = false;
        }
        return ret;
    }

    /**
     * This builds an actual batch to be passed to {@link IRDEntitlementDBHelperForBatch#executeEntitlementChangeBatch(Map, long)}
     * 
     * @return a constructed batch with update and history entries inside
     */
    Map<IRDEntitlementDBHelper.EntitlementEntry, Boolean> makeBatch() {
        // LinkedHashMap keeps the sorted order from the nested TreeMaps, so the history rows get
        // their ids in that order.
        Map<IRDEntitlementDBHelper.EntitlementEntry, Boolean> batch = new LinkedHashMap<IRDEntitlementDBHelper.EntitlementEntry, Boolean>();
        for (Map.Entry<String, Map<String, State>> userEntry : entitiesByUser.entrySet()) {
            String userId = userEntry.getKey();
            for (Map.Entry<String, State> entityEntry : userEntry.getValue().entrySet()) {
                String entitlementEntity = entityEntry.getKey();
                State action = entityEntry.getValue();
                // KEPT entries are skipped, so a link that was added and then removed (or the
                // reverse) writes nothing to the history.
                if (action == State.ADDED) {
                    batch.put(new IRDEntitlementDBHelper.EntitlementEntry(userId, entitlementEntity), true);
                } else if (action == State.REMOVED) {
                    batch.put(new IRDEntitlementDBHelper.EntitlementEntry(userId, entitlementEntity), false);
                }
            }
        }
        return batch;
    }

    void ensureFilled() {
        if (!filled) {
            // The whole current table is loaded once per batch. The cost grows with the total
            // number of links, not with the number of changes.
            for (IRDEntitlementDBHelper.EntitlementEntry entitlement : batchHelper.loadCurrentEntitlements(new ArrayList<IRDEntitlementDBHelper.EntitlementEntry>())) {
                fill(entitlement.getUserId(), entitlement.getEntitlementEntity());
            }
            // This is set even if loading logged an error and returned nothing. The batch then
            // works from an empty snapshot.
            filled = true;
        }
    }

    void fill(String userId, String entitlementEntity) {
        setState(userId, entitlementEntity, State.KEPT);
    }

    @Override
    public RDEntitlementDBChangeBatch change(String userId, String entitlementEntity, boolean enable) {
        // The snapshot must be in place before the first change. Otherwise removing an existing
        // link would be combined with null and dropped.
        ensureFilled();
        setState(userId, entitlementEntity, enable ? State.ADDED : State.REMOVED);
        return this;
    }

    void setState(String userId, String entitlementEntity, State act) {
        Map<String, State> entitiesFroUser = get(entitiesByUser, userId);
        // Example: the link exists (KEPT) and REMOVED is requested, so the state becomes REMOVED.
        // A later ADDED turns it back to KEPT. An unknown link with REMOVED stays null and is not
        // stored.
        act = combine(entitiesFroUser.get(entitlementEntity), act);
        Map<String, State> usersForEntity = get(usersByEntity, entitlementEntity);
        // Both indexes must hold the same state for this pair. That holds only because every write
        // below updates both maps together.
        assert entitiesFroUser.get(entitlementEntity) == usersForEntity.get(userId);
        // A null result means the link neither exists nor is pending, so it is removed from both
        // indexes to keep them free of empty entries.
        if (act == null) {
            entitiesFroUser.remove(entitlementEntity);
            usersForEntity.remove(userId);
        } else {
            entitiesFroUser.put(entitlementEntity, act);
            usersForEntity.put(userId, act);
        }                
    }

    State combine(State initial, State transition) {
        // Requesting KEPT resets any state to KEPT, even for a pair that was unknown. Only fill
        // uses KEPT, and it runs on an empty batch.
        return STATE_TRANSITION_TABLE[index(initial)][index(transition)];
    }

    <B, K, V> Map<K, V> get(Map<B, Map<K, V>> map, B key) {
        Map<K, V> ret = map.get(key);
        if (ret == null) {
            // An inner map is created on first access. A query for an unknown key is not affected,
            // because getEntities and getUsers read with Map.get and do not call this.
            map.put(key, ret = newEmptyMap());
        }
        return ret;
    }
    /**
     * This method is a part of {@link #STATE_TRANSITION_TABLE} implementation
     * 
     * @param state
     *            a state to make index for
     * @return index in the table
     */
    int index(State state) {
        // Index 0 is kept for "absent", so the table can also cover pairs that are not in the
        // snapshot.
        if (state == null) {
            return 0;
        }
        switch(state) {
            case KEPT: return 1;
            case ADDED: return 2;
            case REMOVED: return 3;
            default: throw new AssertionError(state);
        } 
    }

    @Override
    public <T extends Collection<String>> T getEntities(String userId, T entitiesForUser) {
        ensureFilled();
        // The result includes links from the database and pending additions, and leaves out
        // pending removals. An unknown user adds nothing.
        copyAddedAndKeptKeys(entitiesByUser.get(userId), entitiesForUser);
        return entitiesForUser;
    }

    @Override
    public <T extends Collection<String>>  T getUsers(String entitlementEntity, T usersForEntitlementEntity) {
        ensureFilled();
        copyAddedAndKeptKeys(usersByEntity.get(entitlementEntity), usersForEntitlementEntity);
        return usersForEntitlementEntity;
    }

    void copyAddedAndKeptKeys(Map<String, State> from, Collection<String> to) {
        if (from != null) {
            for (Map.Entry<String, State> entitlement : from.entrySet()) {
                State action = entitlement.getValue();
                // REMOVED entries are still held only to be written on commit. They are not
                // current links.
                if (action == State.KEPT || action == State.ADDED) {
                    to.add(entitlement.getKey());
                }
            }
        }
    }
}
