package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;

/**
 * Classes implementing this interface are used by the corresponding
 * <code>IRPTDataSource</code> implementations to generate keys
 * for us as subscription IDs.
 */
public interface IRDSubscriptionIdBuilder {
    /// <constant value="SubscriptionIdBuilder" />
    public static final String CFG_RD_SUBSCRIPTION_ID_BUILDER = "SubscriptionIdBuilder";
    /**
     * Composes a subscription identifier from the given key, the record on
     * which the subscription was requested, its context and the indices of
     * the target fields.
     * 
     * @param key <code>Object []</code> key of actual identifier.
     * @param record <code>IRPTRecord</code> on which the subscription was requested.
     * @param context <code>IRPTRecordContext</code> source context that may have 
     * been used.
     * @param fieldIndexArray <code>int []</code> of field indices that note the 
     * location of a target field on which the subscription was requested.
     * 
     * @return <code>Object</code> subscription identifer.
     */
    public Object composeSubscriptionIdentifier(Object[] key, IRPTRecord record,
                                                IRPTRecordContext context, int[] fieldIndexArray);
}
