/*
 * Builds a fixed-width history of tick directions. Each call shifts the previous value of field
 * 1231 left by one character and appends '+' when numeric field 1016 equals 1.0, '-' otherwise, or
 * '?' when that field is missing from the context. The width comes from the metadata's
 * numOfRecentValuesToTrack. Field indices are resolved from the first record seen and reused for
 * later records.
 */
package com.zalrizo.marketdata.fields;

import com.zalrizo.recorddata.IRDRecordContext;
import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.recorddata.RDInternalRecord;
import com.zalrizo.recorddata.fields.IRDFieldCalculationHelper;
import com.zalrizo.recorddata.fields.RDFieldBase;

import java.util.Arrays;

public class MDRecentTickTrendField extends RDFieldBase {
    
    private static final Object[] dependencies = new Object[] { "LastPx"
    };
    private int recentValuesFieldIndex = -1;
    private int tickTrendFieldIndex = -1;
    
    public MDRecentTickTrendField(RDFieldMetaData metaData) {
        super(metaData);

    }

    @Override
    public String getStringValue(RDInternalRecord record, IRDFieldCalculationHelper calculationHelper) {
        String result = null;
        int n = getNumOfRecentValues();
        // A width of zero or less yields null.
        if (n > 0) {
            if (recentValuesFieldIndex < 0) { // lazy initialization of field indices
                IRDRecordContext context = (IRDRecordContext)  record.getRecordContext();
                recentValuesFieldIndex = context.getFieldIndex(1231);
                tickTrendFieldIndex = context.getFieldIndex(1016);
            }
            String recentValues = record.getStringFieldValueAt(recentValuesFieldIndex);
            char[] buff = new char[n];
            Arrays.fill(buff, ' ');
            // A missing or wrong-length previous value restarts the history as spaces; with width
            // 4, "+-+-" becomes "-+-" plus the new character.
            if ((recentValues != null) && (recentValues.length() == n)) {
                for (int i = 0 ; i < n - 1; i++) {
                    buff[i] = recentValues.charAt(i + 1);
                }
            }
            buff[buff.length - 1] =
                (tickTrendFieldIndex >= 0)
                    ? ((record.getNumericFieldValueAt(tickTrendFieldIndex) == 1.0) ? '+' : '-')
                    : '?';
            result = new String(buff);
        }

        return result;
    }

    @Override
    public Object[] getDependencies() {
        return dependencies;
    }
    
    private int getNumOfRecentValues() {
        return ((MDRecentTickTrendFieldMetaData) getFieldMetaData()).getNumOfRecentValuesToTrack();
    }
    
}
