/*
 * Callback contract through which an entitlement checker reports a data version change, along with
 * the affected user ids and instruments.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.complset.ComplementableSet;

public interface IRDEntitlementCheckerChangeListener {

    void onEntitlementChanged(long prevImprint, long newImprint, ComplementableSet<String> entitledUserIds,
            ComplementableSet<String> entitledInstruments);
}
