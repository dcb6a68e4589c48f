package com.zalrizo.recorddata.entitlement;

/**
 * Single-object entitlement check and subscription limit lookup; refresh and cleanup are
 * inherited.
 */
public interface IRDEntitlementChecker extends IRDRefreshable {

    /**
     * Indicates if an object is entitled to a user id/service name
     *
     * @param userID      the U in A(U,S,O).
     * @param serviceName the S in A(U,S,O) - the service name.
     * @param o           the O in A(U,S,O).
     * @return <code>true</code> if the user id is entitled to the service name/object, <code>false</code> otherwise.
     */
    <T> boolean isEntitled(String userID, String serviceName, T o, RDEntitledObjectType<T> type);

    /**
     * Returns the subscription number limit for the user and the service
     */
    int getSubscriptionNumberLimit(String userID, String serviceName);

}
