package com.zalrizo.util.multibin;

import com.zalrizo.util.IQueue;

/**
 * In addition to ArrayQueue facilities, implementations for this
 * interface should also provide:
 * 1. Count of posted objects.
 * 2. Count of popped objects.
 * This counters are added as an extention to IBin interface and used for
 * statistics purposes only.
 *
 */
public interface IBin<T> extends IQueue<T> {

    /**
     * Returns count of objects which were posted for the bin.
     *
     * @return count of posted objects.
     */
    public long getCountPosted();

    /**
     * Returns count of objects which were retrieved from the bin.
     *
     * @return count of popped objects.
     */
    public long getCountPopped();

    /**
     * Closes bin.
     */
    public void close();

    //
    // Public interface to statistics information.
    //

    /**
     * Returns textual description of bin.
     */
    public String getDescription();

}
