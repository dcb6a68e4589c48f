package com.zalrizo.util.multibin;

import com.zalrizo.util.IQueue;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Common interface of IMultiBinManager and ISingleBinManager.
 * In addition to the queue methods it has a close() method.
 *
 */
@NotThreadSafe
public interface IBinManager<T> extends IQueue<T> {

    /**
     * Destructor of the instance.
     */
    public void close();

}
