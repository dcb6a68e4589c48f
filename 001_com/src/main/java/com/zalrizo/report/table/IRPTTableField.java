package com.zalrizo.report.table;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTField;

public interface IRPTTableField extends IRPTField {
  
  /**
   * Being null, this sentinel is told apart from an ordinary dependency array only by a null
   * check.
   */
  static Object NO_SOURCE_FIELD_DEPENDENCY = null;
  /**
   * Used for fields that depend on all source record fields.
   */
  public static Object ALL_SOURCE_FIELD_DEPENDENCY = createAllSourceFieldDependency();
  
  /**
   * Static interface method, so it runs once when the interface is initialised and fixes the
   * shared sentinel.
   */
  static Object createAllSourceFieldDependency() {
    return "all";
  }
  
  /**
   * Invoked when string value must be obtained from this field.
   *  
   * @param record object representing the current record in the table, where field value must be seek in the record context
   *  obtained from the record with {@link IRPTTableRecord#getRecordContext() } method.
   * @param parent the report element for which field value is asked,
   *  may contain parameter values for this field.
   * @param event the event encapsulating current finger position. May be null.
   *  
   * @return string field value. This method must always return value including empty string.
   *  null value for string field is not allowed.
   */
  String getStringValue(IRPTTableRecord record, RPTAbstractTableElement parent, RPTEvent event);
  
  /**
   * Invoked when numeric value must be obtained from this field.
   * @param record object representing the current record in the table, where field value must be seek in the record context
   *  obtained from the record with {@link IRPTTableRecord#getRecordContext() } method.
   * @param parent the report element for which field value is asked,
   *  may contain parameter values for this field.
   * @param event the event encapsulating current finger position. May be null.
   *  
   * @return numeric field value.
   */
  double getNumericValue(IRPTTableRecord record, RPTAbstractTableElement parent, RPTEvent event);
  
  /**
   * Get identifiers of fields in the row this field depends upon.
   * @param tableSpec description of the
   * table this field resides in.
   * @return 
   *  <ul>
   *  <li> <code>ALL_SOURCE_FIELD_DEPENDENCY</code> if this field depends on all source record fields. 
   *  <li> 
   *  <code>NO_SOURCE_FIELD_DEPENDENCY</code> if this field does not depend on any source record fields. 
   *   
   *  <li>
   *    Array of field identifiers for fields in source row this field depends upon. 
   *   These fields' identifiers may be from this table, from source record or from report.
   *  </ul>
   *  
   */
  Object[] getDependencies(RPTTableElementSpec tableSpec);
  
  /**
   * Returned in the same forms as getDependencies, but for the record this table reads its source
   * values from.
   */
  Object getSourceRecordDependency(RPTTableElementSpec tableSpec);
}
