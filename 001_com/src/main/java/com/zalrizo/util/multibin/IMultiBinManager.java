package com.zalrizo.util.multibin;

/**
 * Interface for BinManager which ensures that
 * bin manager supports multi bins.
 *
 * This class defines interface for multi bin manager, which maintains
 * a set of internal bins. The priority between bins is calculated
 * by a particular implementation  of IBinAssigner.
 *
 * This interface hold the behavior specific to using multiple
 * bins as it's structure (really for ordering w/in the manager).
 *
 */
public interface IMultiBinManager<Key, T> extends IBinManager<T> {

    /**
     * @param binAssigner bin assigner to use.
     * @param binFactory bin factory to use.
     */
    public void initialize( IBinAssigner<Key, T> binAssigner, IBinFactory<Key, T> binFactory );

    /**
     * Removes the bin whether or not it is empty, closes it, and subtracts its items from the
     * totals. Returns null if the key is unknown or the manager is closed.
     */
    public IBin<T> removeBin( Key key );

    /**
     * Returns number of bins.
     *
     * @return number of bins.
     */
    public int getBinCount();
}
