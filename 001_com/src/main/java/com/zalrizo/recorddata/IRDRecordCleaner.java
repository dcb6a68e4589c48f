/*
 * Cleans a record, with the owning record facility passed in.
 */
package com.zalrizo.recorddata;

public interface IRDRecordCleaner {

  public void clean(IRDRecord pRecord, IRDRecordFacility pRecordFacility);
}
