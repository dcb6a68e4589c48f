package com.zalrizo.recorddata.entitlement;

/**
 * Something whose entitlement data can be reloaded and then released.
 */
public interface IRDRefreshable {

    /**
     * Refreshes the entitlement cache and returns an identifier of the refreshed entitlement data version.
     * This identifier can be used later to ask whether cached data is valid or not, to update entitlements locally.
     *
     * @param forced if <code>true</code>, forces the instance to refresh its data;
     *  otherwise, the implementation may decide if refresh is needed.
     * @return the current entitlement data version identifier.
     */
    long refresh(boolean forced);

    /**
     * Releases resources and listener registrations; call it once the instance is no longer used.
     */
    void cleanup();
}
