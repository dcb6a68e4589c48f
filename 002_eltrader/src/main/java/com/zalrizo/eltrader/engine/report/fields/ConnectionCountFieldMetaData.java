/*
 * Field metadata holding the State value that `ConnectionCountField` counts; null means all
 * children are counted.
 */
package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.tree.fields.RPTTreeFieldMetaData;

public class ConnectionCountFieldMetaData extends RPTTreeFieldMetaData {
  
  private String countedValue;
  
  public void setCountedValue(String value) {
    countedValue = value;
  }
  
  public String getCountedValue() {
    return countedValue;
  }
}
