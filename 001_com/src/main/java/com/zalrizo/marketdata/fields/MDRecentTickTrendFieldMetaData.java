/*
 * Holds the width MDRecentTickTrendField tracks, parsed from an attribute string.
 */
package com.zalrizo.marketdata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.util.GlobalSystem;

public class MDRecentTickTrendFieldMetaData extends RDFieldMetaData {
    
    private int numOfRecentValuesToTrack;

    public void setNumOfRecentValuesToTrack(String attrValue) {
        try {
            numOfRecentValuesToTrack = Integer.parseInt(attrValue);
        } catch(Throwable t) {
            GlobalSystem.getLogFacility().error().write("numOfRecentValuesToTrack attribute is not valid", t);
        }
        // An unparseable value keeps the previous number, initially 0. Problems are only logged,
        // so a non-positive width stays stored and the field then returns null.
        if (numOfRecentValuesToTrack <= 0) {
            GlobalSystem.getLogFacility().error().write("numOfRecentValuesToTrack attribute must be positive");
        }
    }
    
    public int getNumOfRecentValuesToTrack() {
        return numOfRecentValuesToTrack;
    }
}
