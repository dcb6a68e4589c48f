package com.zalrizo.recorddata;

/**
 * Record that also gives a count of records and access by index.
 */
public interface IRDRecordWithHistory extends IRDRecord {

  int getRecordCount();

  IRDRecord getRecordAt(int pIndex);
}
