/*
 * Approves every request: censor returns true for any record and requester.
 */
package com.zalrizo.recorddata;

public class RDCarelessRecordCensor implements IRDRecordCensor {

    @Override
    public boolean censor(IRDRecordFacilityProxy recFacility, IRDRecord recordToCensor, IRDRecord requestingRecord) {
        // anybody can see anything
        return true;
    }

}
