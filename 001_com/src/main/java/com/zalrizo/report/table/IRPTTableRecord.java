package com.zalrizo.report.table;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;

/**
 * Interface for object that contains calculated values for all fields in a row of
 * the table, and also some additional information about them. 
 */
public interface IRPTTableRecord extends IRPTRecord {
  
  /**
   * Calculates the field values of this record for the given table element.
   */
  void calculateFieldValues(RPTAbstractTableElement tableElement, RPTEvent event, RPTCalculationReason reason);

  /**
   * Source of calculated data as record.
   * @return null if this record is not built and kept
   * up to date as {@link com.zalrizo.report.record.IRPTRecordHolder}.
   */
  IRPTRecord getSourceRecord();
  
  /**
   * Set new source record, that will be used when calculating table record field values.
   */
  void setSourceRecord(IRPTRecord sourceRecord);

  /**
   * @return current record update linked with this record.
   */
  IRPTRecordUpdate getSourceRecordUpdate();
  
  /**
   * Pass null once calculation is done so the record keeps no reference to the update.
   */
  void setSourceRecordUpdate(IRPTRecordUpdate sourceRecordUpdate);


}
