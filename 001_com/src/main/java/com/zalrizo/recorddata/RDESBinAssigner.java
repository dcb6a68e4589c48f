package com.zalrizo.recorddata;

import com.zalrizo.util.multibin.DefaultBinKey;
import com.zalrizo.util.multibin.IBinAssigner;
import com.zalrizo.util.multibin.IMultiBinManager;

/**
 * This class processes RD ES events and assigns them bin keys.
 * <p>
 * For the time being, there are just two bin keys. The first bin key ({@link #MISC_BIN_KEY}) is assigned
 * to all objects other than {@link RDEvent} and {@link RDInitialEvent}.
 * The second bin key ({@link #RD_BIN_KEY}) is assigned to record events and is weighted the most.
 */
public class RDESBinAssigner implements IBinAssigner {

    /**
     * The weight of the {@link #MISC_BIN_KEY}.
     */
    public static final int MISC_EVENTS_BIN_WEIGHT = 1;
    
    /**
     * The weight of the {@link #RD_BIN_KEY}.
     */
    public static final int RECORD_DATA_BIN_WEIGHT = 10;
    
    /**
     * The bin key for all non-RD events.
     */
    public static final DefaultBinKey MISC_BIN_KEY = new DefaultBinKey(0, "RDF - MISC");
    
    /**
     * The bin key for all RD events.
     */
    public static final DefaultBinKey RD_BIN_KEY = new DefaultBinKey(1, "RDF - RDEvents");
    
    /**
     * Constructor.
     */
    public RDESBinAssigner() {
    }

    /**
     * This assigner needs no reference to its manager.
     */
    @Override
    public void setMultiBinManager(IMultiBinManager multiBinManager) {
        // no-op
    }

    @Override
    public int getInitialNumberOfBins() {
        // Initial bin count reported to the multi-bin manager.
        return 100;
    }


    @Override
    public int getMaxNumberOfBins() {
        // The assigner itself places no upper limit on the number of bins.
        return Integer.MAX_VALUE;
    }


    @Override
    public int getBinWeight(Object binKey) {
    	// Compares by identity, which works because getBinKey only ever returns these two shared
    	// instances.
    	return RD_BIN_KEY == binKey? RECORD_DATA_BIN_WEIGHT : MISC_EVENTS_BIN_WEIGHT;
    }


    @Override
    public Object getBinKey(Object item) {
        // Only record events and initial record events go to the weighted bin; everything else
        // falls into the misc bin.
        return item instanceof RDEvent || item instanceof RDInitialEvent? RD_BIN_KEY : MISC_BIN_KEY;
    }


    @Override
    public void close() {
    }
    
}
