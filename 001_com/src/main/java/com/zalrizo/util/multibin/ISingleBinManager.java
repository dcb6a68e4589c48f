package com.zalrizo.util.multibin;

/**
 * Interfaces for BinManager which ensures that
 * bin manager doesn't support multi bins.
 *
 */
public interface ISingleBinManager<T> extends IBinManager<T> {

    /**
     * Implementations of this should set and store
     * the single bin that will be used for the lifetime
     * of this manager.
     *
     * @param bin Initialized bin.
     */
    public void initialize( IBin<T> bin );

    /**
     * @return single bin.
     */
    public IBin<T> getBin();
}
