package com.zalrizo.util.multibin;

/**
 * Interface for bin generators.
 *
 */
public interface IBinFactory<Key, T> {

    /**
     * Name under which a bin factory is configured. DefaultBinFactory accepts a config but ignores
     * it.
     */
    public static final String CFG_BIN_FACTORY = "BinFactory";

    /**
     * Passes the bin manager for the factory.
     *
     * @param multiBinManager the multi bin manager for the factory.
     */
    public void setMultiBinManager( IMultiBinManager multiBinManager );

    /**
     * Clean up bin factory.
     */
    public void close();

    /**
     * The factory implementation should always return non NULL bin,
     * except the case when an exception is thrown.
     * MultiBinManager can call this method only if the bin for it is
     * absent and number of bins are less max number of bins.
     *
     * @param bin_key bin key.
     * @return IBin<T>* Init bin.
     */
    public IBin<T> createBin( Key bin_key );

}
