/*
 * Keeps a record checksum in double field 1472. set stores the raw bits of another record's
 * checksum there, and clear writes negative infinity. check recomputes the record's own checksum
 * and logs an error when the stored bits differ.
 */
package com.zalrizo.recorddata.util;

import com.zalrizo.recorddata.RDRecord;
import com.zalrizo.util.GlobalSystem;

public class RDRecordCheckSum
{
    static public void set( RDRecord recordChecked, RDRecord recordForSum)
    {
        long checkSum = recordForSum.calculateChecksum();
        recordChecked.setDoubleFieldValue( 1472, Double.longBitsToDouble(checkSum));
    }
    
    static public void clear( RDRecord recordChecked)
    {
        recordChecked.setDoubleFieldValue( 1472, Double.NEGATIVE_INFINITY);
    }
    
    static public void check( RDRecord recordChecked)
    {
        double value = recordChecked.getDoubleFieldValue( 1472);
        // NaN or infinity means no checksum is stored, so a cleared record is skipped.
        if (!Double.isNaN(value) && !Double.isInfinite(value))
        {
            // Raw bits are read back, so the exact long written by set is recovered for
            // comparison.
            long checkSum = Double.doubleToRawLongBits( value);
            long recordCheckSum = recordChecked.calculateChecksum();
            if ( checkSum!=recordCheckSum)
                GlobalSystem.getLogFacility().error().write("RDRecordCheckSum", checkSum + "/" + recordCheckSum + " Record got inconsistent! " + recordChecked.toString()); 
        }
    }
}
