/*
 * Table record that can recalculate all of its fields and accept string or numeric values set by
 * field index.
 */
package com.zalrizo.report.table;

public interface IRPTClientTableRecord extends IRPTTableRecord {

  void calculateAllFieldValues();

  boolean setStringFieldValueAt(String value, int fieldIndex, boolean forceChange);

  boolean setNumericFieldValueAt(double value, int fieldIndex, boolean forceChange);
  
}
