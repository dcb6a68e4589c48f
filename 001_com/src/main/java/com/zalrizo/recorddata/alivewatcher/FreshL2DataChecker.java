/*
 * Decides whether level-2 quote data is keeping up with market data. isL2DataActive prepares two
 * facility accessors. It then takes every non-L2 record name on the quote montage facility,
 * fetches the market data record of the same name and checks it with isL2DataActiveForNBBO. That
 * check passes if any L2 montage record has a timestamp within maxStalenessMillis_ of the market
 * record's. Records that fail are checked once more after retryDelayMillis_, and only a record
 * that fails again makes the result false; the public constructor binds two named facilities,
 * while the package constructor accepts other accessors.
 */
package com.zalrizo.recorddata.alivewatcher;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacility;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.RDRecordFacility;
import com.zalrizo.recorddata.RDRecordFacilityProxyBase;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FreshL2DataChecker {
    /**
     * Default wait of 2000 ms before failing records are checked again; only the public
     * constructor uses it.
     */
    private static final long defaultDelayMillis = 2 * 1000;
    
    //---------------------------------------------------------------------------
    interface IRDRecordFacilityProxyAccessor {
        public void prepare() throws RDException;
        
        public IRDRecord getCachedRecord(String recordName);
        
        public Set<String> getAllRecordNamesOnFacility();
    }
    
    /**
     * Resolves the named facility through GlobalSystem on each prepare; until an RDRecordFacility
     * has been resolved, lookups return null and an empty name set.
     */
    private static class RealRDFProxyAccessor implements IRDRecordFacilityProxyAccessor {
        public RealRDFProxyAccessor(String facilityName) {
            facilityName_ = facilityName;
        }
        
        @Override
        public void prepare() throws RDException {
            IRDRecordFacility facility = GlobalSystem.getRecordFacilityProxy(facilityName_).getFacility();
            // A facility of any other type is not stored, so facility_ keeps its earlier value,
            // which is null before the first successful prepare.
            if (facility instanceof RDRecordFacility) {
                facility_ = (RDRecordFacility) facility;
            }
        }
        
        @Override
        public IRDRecord getCachedRecord(String recordName) {
            if (facility_ == null)
                return null;
            return facility_.getCachedRecord(recordName);
        }
        
        @Override
        public Set<String> getAllRecordNamesOnFacility() {
            if (facility_ == null)
                return emptyRecordNames_;
            return facility_.getAllRecordNames();
        }
        
        private final String facilityName_;

        private RDRecordFacility facility_;
        /**
         * Returned when no facility is resolved, so callers can loop over the names without a null
         * check.
         */
        private final Set<String> emptyRecordNames_ = new HashSet<String>();
    }
    
    //---------------------------------------------------------------------------
    public FreshL2DataChecker(long maxStalenessMillis) {
        maxStalenessMillis_ = maxStalenessMillis;
        marketDataAccessor_ = new RealRDFProxyAccessor("MarketData");
        quoteMontageAccessor_ = new RealRDFProxyAccessor("QuoteMontageFacility");
        retryDelayMillis_ = defaultDelayMillis;
    }
    
    /**
     * Package-private constructor that lets callers in this package supply their own accessors and
     * retry delay.
     */
    FreshL2DataChecker(long maxStalenessMillis, IRDRecordFacilityProxyAccessor marketDataAccessor, IRDRecordFacilityProxyAccessor quoteMontageAccessor, long retryDelayMillis) {
        maxStalenessMillis_ = maxStalenessMillis;
        marketDataAccessor_ = marketDataAccessor;
        quoteMontageAccessor_ = quoteMontageAccessor;
        retryDelayMillis_ = retryDelayMillis;
    }
    
    public boolean isL2DataActiveForNBBO(IRDRecord md) {
        double mdNBB  = md.getDoubleFieldValue(1004);
        // The time field is read only when the value field is finite; otherwise the time is set to
        // NaN and that side of the comparison is skipped below. An infinite time is treated the
        // same as a missing one.
        double mdNBBt = (Double.isInfinite(mdNBB) || Double.isNaN(mdNBB) ? Double.NaN : md.getDoubleFieldValue(1006));
        if (Double.isInfinite(mdNBBt)) mdNBBt = Double.NaN;

        double mdMT0  = md.getDoubleFieldValue(1001);
        double mdMT0t = (Double.isInfinite(mdMT0) || Double.isNaN(mdMT0) ? Double.NaN : md.getDoubleFieldValue(1003));
        if (Double.isInfinite(mdMT0t)) mdMT0t = Double.NaN;

        // With neither time present there is nothing to compare, so the record counts as active.
        if (Double.isNaN(mdNBBt) && Double.isNaN(mdMT0t)) {
            //Assuming L2 NBBO streaming is not enabled
            return true;
        }

        boolean result = true;

        // result turns false as soon as an L2 record has a usable time, and turns true again only
        // when some L2 record is within range; if no L2 record has a usable time, true is
        // returned.
        for (String symbol : quoteMontageAccessor_.getAllRecordNamesOnFacility()) {
            if(!RDRecordFacilityProxyBase.isL2Name(symbol))
                continue;

            IRDRecord montage = quoteMontageAccessor_.getCachedRecord(symbol);

            // Compare L2 NBBO date with NBBO date but only if the last NBBO was received within maxStalenessMillis_ ms
            if(!Double.isNaN(mdNBBt)) {
                double qmNBB = montage.getDoubleFieldValue(1027);
                double qmNBBt = (Double.isInfinite(qmNBB) || Double.isNaN(qmNBB) ? Double.NaN :
                                 montage.getDoubleFieldValue(1067));
                if (Double.isInfinite(qmNBBt)) qmNBBt = Double.NaN;
                if(!Double.isNaN(qmNBBt)) {
                    result = false;
                    // Example: market time 10000, L2 time 9000 and maxStalenessMillis_ 2000 give a
                    // gap of 1000 <= 2000, so the check passes and the loop stops. With an L2 time
                    // of 7000 the gap of 3000 fails and the loop moves to the next record. An L2
                    // time newer than the market time gives a negative gap, which also passes.
                    if(mdNBBt - qmNBBt <= maxStalenessMillis_) {
                        // Once we see at least one good L2 symbol the test should always pass
                        result = true;
                        break;
                    }
                }
            }

            // Compare L2 Montage date with Montage date but only if the last Montage data was received within maxStalenessMillis_ ms
            if(!Double.isNaN(mdMT0t)) {
                double qmMT0 = montage.getDoubleFieldValue(1037);
                double qmMT0t = (Double.isInfinite(qmMT0) || Double.isNaN(qmMT0) ? Double.NaN :
                                 montage.getDoubleFieldValue(1077));
                if (Double.isInfinite(qmMT0t)) qmMT0t = Double.NaN;
                // The montage side is checked for the same record even when the NBBO side failed,
                // so a pass on either comparison for any L2 record ends the loop with true.
                if(!Double.isNaN(qmMT0t)) {
                    result = false;
                    if(mdMT0t - qmMT0t <= maxStalenessMillis_) {
                        // Once we see at least one good L2 symbol the test should always pass
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Returns true unless some record fails both the first check and the second one; an
     * RDException from prepare is logged and leaves the result true.
     */
    public boolean isL2DataActive() {
        boolean result = true;
        try {
            ArrayList<String> rnames = new ArrayList<String>();
            marketDataAccessor_.prepare();
            quoteMontageAccessor_.prepare();
            
            // Only names that are not L2 names are checked, each against the market data record of
            // the same name; names with no market data record are skipped.
            for (String symbol : quoteMontageAccessor_.getAllRecordNamesOnFacility()) {
                if(!RDRecordFacilityProxyBase.isL2Name(symbol)) {
                    IRDRecord md = marketDataAccessor_.getCachedRecord(symbol);
                    if(md == null || isL2DataActiveForNBBO(md))
                        continue;
                    rnames.add(md.getName());
                }
            }
            
            if (rnames.size() > 0) {
                try {
                    // The pause gives L2 data time to catch up before the second check. If the
                    // thread is interrupted, the stack trace is printed and the second check
                    // starts at once.
                    Thread.sleep(retryDelayMillis_);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Each record is looked up again because it may have changed during the pause; the
                // first one that still fails is logged and ends the loop.
                for (String rname : rnames) {
                    IRDRecord md = marketDataAccessor_.getCachedRecord(rname);
                    if (md == null || isL2DataActiveForNBBO(md))
                        continue;
                    GlobalSystem.getLogFacility().warning().write("The <" + md.getName() + "> seems to have stale L2 data...");
                    
                    result = false;
                    break;
                }
            }
        } catch (RDException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return result;
    }
    
    private final long maxStalenessMillis_;
    private final IRDRecordFacilityProxyAccessor marketDataAccessor_;
    private final IRDRecordFacilityProxyAccessor quoteMontageAccessor_;
    private final long retryDelayMillis_;
}
