/*
 * Sends every object to a single bin of weight one, with at most one bin allowed.
 */
package com.zalrizo.util.multibin;

public class DefaultBinAssigner<Key, T> implements IBinAssigner<Key, T> {

    public DefaultBinAssigner() {
    }

    public void setMultiBinManager( IMultiBinManager multiBinManager ) {}

    public int getInitialNumberOfBins() {
        return 1;
    }

    public int getMaxNumberOfBins() {
        return 1;
    }

    public int getBinWeight( Key binKey ) {
        return 1;
    }

    /**
     * Every object gets this assigner as its key, so all share one bin.
     */
    public Key getBinKey( T ob ) {
        //noinspection unchecked
        return (Key)this;
    }

    public void close() {}
}
