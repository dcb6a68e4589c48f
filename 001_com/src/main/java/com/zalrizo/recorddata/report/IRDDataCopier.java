package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.report.record.RPTRecordEvent;

/**
 * Implementations copy incoming data to the data of an output record.  There
 * will most likely be a correlation in fields when an IRDDataCopier 
 * implementation is used where there is a one-to-one mapping from input fields
 * to output fields.
 */
public interface IRDDataCopier {
    /// <constant value="DataCopier" />
    public static final String CFG_DATA_COPIER = "DataCopier";

    /**
     * Sets the record facility used by this copier.
     *
     * @param targetFacility <code>IRDRecordFacilityForProvider</code> used
     * by this copier.
     */
    public void setRecordFacility(IRDRecordFacilityForProvider targetFacility);
    
    /**
     * Copies data from report data to an output record.
     *
     * @param record <code>IRDRecord</code> record into which the data should 
     * be copied.
     * @param reportRecord <code>RPTRecordEvent</code> containing the data that 
     * must be copied to the <code>record</code>.
     */
    public void copyDataToRecord(IRDRecord record, RPTRecordEvent reportRecord);
}
