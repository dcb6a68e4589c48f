package com.zalrizo.report.table;

/**
 * Table field that depends upon record data obtained through table summary.
 */
public interface IRPTTableSummaryDependentField extends IRPTTableField {

  /**
   * @return identifiers of fields from table source record this field depends upon
   */
  Object[] getSummaryDependencies(); 

  /**
   * Identifier of the field whose values group the summary this field reads from.
   */
  Object getGroupingFieldIdentifier();
}
