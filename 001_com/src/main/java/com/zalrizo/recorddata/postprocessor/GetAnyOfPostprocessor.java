/*
 * Postprocessor that copies into a result field the first finite double value found among an
 * ordered list of source fields, but only when at least one source field changed. Settings are
 * parsed once in the constructor, and process runs per record.
 */
package com.zalrizo.recorddata.postprocessor;

import com.zalrizo.recorddata.IRDProviderPostprocessor;
import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.IRDRecordFacilityForProvider;
import com.zalrizo.recorddata.IRDRecordFieldChecker;

public class GetAnyOfPostprocessor implements IRDProviderPostprocessor {
    private final int resultTag;
    private final int[] tags;

    /**
     * Same format as the averaging postprocessor: "500,10,11" gives resultTag 500 and source tags
     * {10, 11}, in priority order.
     */
    public GetAnyOfPostprocessor(String strXML) {
        final String[] toks = strXML.split(",");
        resultTag = Integer.parseInt(toks[0]);
        tags = new int[toks.length-1];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = Integer.parseInt(toks[i+1]);
        }
    }

    @Override
    public void initialize(IRDRecordFacilityForProvider recordFacility) {
    }

    @Override
    public void process(IRDRecord record, IRDRecordFieldChecker changedChecker) {
        boolean anyChanged = false;
        // Negative infinity means nothing found yet, and it is what gets written when no source
        // holds a finite value.
        double result = Double.NEGATIVE_INFINITY;
        // Tags {10, 11, 12} holding NaN, 5 and 7 with only 12 changed: 10 is skipped as NaN, 11
        // sets result to 5, and 12 marks a change and breaks, so 5 is written even though 11 did
        // not change.
        for (int tag : tags) {
            if (changedChecker.hasFieldChanged(tag)) {
                anyChanged = true;
                // Once a finite value is held, the first changed tag seen afterwards ends the
                // scan. Until then, unchanged earlier fields are still read so they can supply the
                // value.
                if (!Double.isInfinite(result)) {
                    break;
                }
            }
            if (Double.isInfinite(result)) {
                double fieldValue = record.getDoubleFieldValue(tag);
                if (!Double.isNaN(fieldValue) && !Double.isInfinite(fieldValue)) {
                    result = fieldValue;
                }
            }
        }
        if (anyChanged) {
            record.setDoubleFieldValue(resultTag, result);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GetAnyOfPostprocessor[");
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
