package com.zalrizo.recorddata.entitlement;

import java.util.BitSet;
import java.util.Collection;

/**
 * Checks whether an object is entitled and gets a subscription number limit
 * (which is a generalization of number of the allowed subscriptions, print-outs etc.
 * per user per service).
 */
public interface IRDEntitlementBulkChecker extends IRDEntitlementChecker {

    /**
     * Checks which of the objects are entitled to a user/service name.
     *
     * @param userID the U in A(U,S,O).
     * @param serviceName the S in A(U,S,O) - the service name.
     * @param type entitled object type.
     * @param objects the O's in A(U,S,O).
     * @param <T> entitled object class.
     * @return entitled objects bit set.
     */
    <T> BitSet checkEntitled(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> objects);

    /**
     * Checks bulk entitlement for default mode, which ignore unentitledness errors.
     * Has assumption that anything not entitled from the checkEntitled() is preparedfor anything without entitlements under defaul mode.
     * Which is not the case for all entitlement checking.
     */
    <T> BitSet checkPrepared(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> objects);


    /**
     * Registers a listener for entitlement data changes; the caching implementation rejects a null
     * listener.
     */
    void addChangeListener(IRDEntitlementCheckerChangeListener checkerChangeListener);

    /**
     * Removes a listener added by addChangeListener.
     */
    void removeChangeListener(IRDEntitlementCheckerChangeListener checkerChangeListener);
}
