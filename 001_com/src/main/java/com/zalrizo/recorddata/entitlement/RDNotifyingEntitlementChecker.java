package com.zalrizo.recorddata.entitlement;

import java.util.BitSet;
import java.util.Collection;

/**
 * Delegating entitlement checker that notifies a listener on each entitlement check
 * and whenever the delegate's refresh stamp changes.
 */
public class RDNotifyingEntitlementChecker
    extends RDDelegatingEntitlementChecker
{
    /**
     * Creates a new notifying checker that only delegates to a given one.
     *
     * @param delegate the delegate, i.e. the checker that will actually do all the work
     * @param listener a receiver of all inquiries delegated
     */
    public RDNotifyingEntitlementChecker(IRDEntitlementBulkChecker delegate, IRDEntitlementCheckListener listener)
    {
        super(delegate);
        listener_ = listener;
        // Initial stamp is taken at construction so the first refresh only notifies if the
        // delegate's stamp moved since then.
        lastRefresh_ = delegate.refresh(false);
    }

    @Override
    public <T> boolean isEntitled(String userID, String serviceName, T object, RDEntitledObjectType<T> type)
    {
        boolean result = super.isEntitled(userID, serviceName, object, type);
        listener_.onChecked(userID, serviceName, object, type, result);
        return result;
    }

    @Override
    public <T> BitSet checkEntitled(String userID, String serviceName, RDEntitledObjectType<T> type, Collection<? extends T> keys)
    {
        BitSet result = super.checkEntitled(userID, serviceName, type, keys);
        // Assumes bit i of the result matches the i-th key in the collection's iteration order.
        int i = 0;
        for (T key : keys) {
            listener_.onChecked(userID, serviceName, key, type, result.get(i++));
        }
        return result;
    }

    @Override
    public long refresh(boolean forceRefresh)
    {
        long refresh = super.refresh(forceRefresh);       // getting refresh stamp from the delegate
        if (refresh != lastRefresh_) {                    // refresh stamp has been updated
            listener_.onRefresh();                        // tell listener about the change
            lastRefresh_ = refresh;                       // update record for further comparisons
        }
        return refresh;                                   // retransmit the delegate's imprint
    }

    private final IRDEntitlementCheckListener listener_;  // listener to be notified from
    private long lastRefresh_;                            // remembrance of the last refresh stamp known
}
