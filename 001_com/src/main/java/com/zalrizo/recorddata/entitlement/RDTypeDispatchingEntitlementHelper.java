package com.zalrizo.recorddata.entitlement;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper that dispatches entitlement checks to checkers registered per object type,
 * falling back to a default checker for unregistered types.
 * 
 */
public class RDTypeDispatchingEntitlementHelper
{
    public RDTypeDispatchingEntitlementHelper(IRDEntitlementBulkChecker defaultChecker)
    {
        defaultChecker_ = defaultChecker;
    }

    /**
     * Decides upon <code>type</code> which of the possible back-ends to call,
     * invoking {@link IRDEntitlementBulkChecker#isEntitled(String, String, Object, RDEntitledObjectType)} on it.
     *
     * @return result of the backend's method
     */
    public <T> boolean isEntitled(String subscriber, String ns, T name,
                                  RDEntitledObjectType<T> type)
    {
        return getCheckerByType(type).isEntitled(subscriber, ns, name, type);
    }

    /**
     * Decides upon <code>type</code> which of the possible back-ends to call,
     * invoking {@link IRDEntitlementBulkChecker#checkEntitled(String, String, RDEntitledObjectType, Collection)} on it.
     *
     * @return result of the backend's method
     */
    public <T> BitSet checkEntitled(String subscriber, String ns,
                                    RDEntitledObjectType<T> type, Collection<? extends T> objects)
    {
        return getCheckerByType(type).checkEntitled(subscriber, ns, type, objects);
    }

    IRDEntitlementBulkChecker getCheckerByType(RDEntitledObjectType<?> type) {
        // A type mapped to null also falls back to the default checker.
        IRDEntitlementBulkChecker backend = checkersByType_.get(type);
        return  ( backend != null ? backend : defaultChecker_ );
    }

    public <T> RDTypeDispatchingEntitlementHelper add(RDEntitledObjectType<T> type, IRDEntitlementBulkChecker backend) {
        // Registering a type again replaces the earlier backend. The map is not synchronized, so
        // adding while checks run needs outside coordination.
        checkersByType_.put(type, backend);
        return this;
    }

    private final IRDEntitlementBulkChecker defaultChecker_;
    private final Map<Object, IRDEntitlementBulkChecker> checkersByType_ = new LinkedHashMap<Object, IRDEntitlementBulkChecker>();
}
