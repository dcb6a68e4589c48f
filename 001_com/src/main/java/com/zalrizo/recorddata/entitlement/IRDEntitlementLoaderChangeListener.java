/*
 * Callback that reports an entitlement data version change together with the set of affected
 * users.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.complset.ComplementableSet;

public interface IRDEntitlementLoaderChangeListener {

    void onEntitlementChanged(long previousImprint, long newImprint, ComplementableSet<String> users);
}
