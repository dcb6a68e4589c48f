package com.zalrizo.util.multibin;

/**
 *
 * Supplies the configuration related information to MultiBinManager.
 * MultiBinManager call this assigner for these:
 *       the bin count information
 *       bin key based on the queue object.
 *       max bin weight.
 *
 */
public interface IBinAssigner<Key, T> {

    /**
     * Called by the manager during initialize with the manager itself. Weights are pop counts per
     * turn and should be at least 1 for a bin to be served in its turn.
     */
    public void setMultiBinManager( IMultiBinManager binManager );

    /**
     * @return total initial number of bins.
     */
    public int getInitialNumberOfBins();

    /**
     * @return total max number of bins.
     */
    public int getMaxNumberOfBins();

    /**
     * @param bin_key bin key.
     * @return bin priority.
     */
    public int getBinWeight( Key bin_key );

    /**
     * Returns as a key() the IBin related to a particular
     * object based on a matching field.
     *
     * @param ob Queue object.
     * @return bin key.
     */
    public Key getBinKey( T ob );

    /**
     * Closes the bin assigner.
     */
    public void close();
}
