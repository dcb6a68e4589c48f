/*
 * Hands out correlation strings from a shared counter and keeps a synchronized map from
 * transaction id to per-transaction state of type T.
 */
package com.zalrizo.net.broker.facade.transaction;

import com.zalrizo.net.broker.facade.BaseClientServant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class TransactionSupport<T> extends BaseClientServant
{
    
    /**
     * Starts at -1, so the first id is 0; makeCorrelation prints it in base 36, e.g. 36 becomes
     * "10".
     */
    private final AtomicLong correlationIds = new AtomicLong(-1);
    /**
     * Synchronized wrapper, so each put, get and remove is atomic when called from different
     * threads.
     */
    private final Map<String, T> transactions = Collections.synchronizedMap(new LinkedHashMap<String, T>());

    protected String makeCorrelation()
    {
        return Long.toString(getNextCorrelationId(), 36);
    }

    protected long getNextCorrelationId()
    {
        return correlationIds.incrementAndGet();
    }

    protected T putTransactionInfo(String transactionID, T answer)
    {
        return transactions.put(transactionID, answer);
    }

    protected T getTransactionInfo(String transactionID)
    {
        return transactions.get(transactionID);
    }

    protected T removeTransactionInfo(String transactionID)
    {
        return transactions.remove(transactionID);
    }
}
