/*
 * Postprocessor that writes the arithmetic mean of several double fields of a record into a result
 * field whenever any of those source fields has changed. The constructor parses its settings
 * string once, and process then runs per record, leaving the record untouched when no source field
 * changed.
 */
package com.zalrizo.recorddata.postprocessor;

import com.zalrizo.recorddata.IRDProviderPostprocessor;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.IRDRecordFieldChecker;

public class CalcAvgPostprocessor implements IRDProviderPostprocessor {
    private final int resultTag;
    private final int[] tags;

    /**
     * Expects comma-separated integers with the result tag first: "500,10,11" gives resultTag 500
     * and tags {10, 11}. A non-integer token throws NumberFormatException.
     */
    public CalcAvgPostprocessor(String strXML) {
        final String[] toks = strXML.split(",");
        resultTag = Integer.parseInt(toks[0]);
        tags = new int[toks.length - 1];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = Integer.parseInt(toks[i + 1]);
        }
    }

    @Override
    public void initialize(IRDRecordFacilityForProvider recordFacility) {
    }

    @Override
    public void process(IRDRecord record, IRDRecordFieldChecker changedChecker) {
        boolean anyChanged = false;
        // The sum covers every source field, changed or not, so the mean always uses current
        // values of all of them.
        double avg = 0;
        for (int tag : tags) {
            anyChanged |= changedChecker.hasFieldChanged(tag);
            avg += record.getDoubleFieldValue(tag);
        }
        // With no source tags anyChanged stays false, so the 0/0 case never reaches the record.
        if (anyChanged) {
            avg = avg / tags.length;
            // A NaN source value makes the sum and mean NaN, which is stored as negative infinity:
            // values 2 and 4 give 3, while 2 and NaN give negative infinity.
            record.setDoubleFieldValue(resultTag, Double.isNaN(avg) ? Double.NEGATIVE_INFINITY : avg);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CalcAvgPostprocessor[");
        sb.append("resultInTag=");
        sb.append(resultTag);
        sb.append(",tags={");
        for (int tag : tags) {
            sb.append(tag);
            sb.append(',');
        }
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }
}
