package com.zalrizo.recorddata.entitlement;

/**
 * Receives a callback for each entitlement check made on the client, plus a refresh notice.
 */
public interface IRDEntitlementCheckListener {

   /**
    * invoked (when the listener is set on a client side) when an entitlement check is performed by the client
     */
    <T> void onChecked(String userId, String serviceName, T object, RDEntitledObjectType<T> type, boolean result);

    /**
     * Called when the entitlement data is refreshed.
     */
    void onRefresh();
}
