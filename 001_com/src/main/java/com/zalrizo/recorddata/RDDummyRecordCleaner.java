/*
 * Implements the record cleaner as a no-op; clean leaves every record untouched.
 */
package com.zalrizo.recorddata;

public class RDDummyRecordCleaner implements IRDRecordCleaner
{
    @Override
    public void clean(IRDRecord record, IRDRecordFacility facility)
    {
        // do nothing
    }
    
}
