package com.zalrizo.recorddata.entitlement.db;

import java.util.Collection;
import java.util.Map;

/**
 * This is a part of internal API used by
 * {@link RDEntitlementDBChangeBatch}, implemented by {@link RDEntitlementDBHelper}
 * 
 */
interface IRDEntitlementDBHelperForBatch {
    /**
     * Batch execution
     * 
     * @param batch
     *            a batch to execute
     * @param imprint
     *            imprint to use as history moment
     * @return true on success, false otherwise
     */
    boolean executeEntitlementChangeBatch(Map<IRDEntitlementDBHelper.EntitlementEntry, Boolean> batch, long imprint);
    
    /**
     * Load current entitlements from the database
     * 
     * @param targetCollection
     *            a collection to accumulate values to (must not be null)
     * @return the same reference as {@code targetCollection}, for chaining
     */      
    <T extends Collection<IRDEntitlementDBHelper.EntitlementEntry>> T loadCurrentEntitlements(T targetCollection);
}
