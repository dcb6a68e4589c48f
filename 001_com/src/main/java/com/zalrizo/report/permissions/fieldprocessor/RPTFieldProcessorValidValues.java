/*
 * Permission parameter holding chosen field-processor valid values, checked against the full set
 * RPTUniformFieldProcessorPermission reads from its configuration file.
 */
package com.zalrizo.report.permissions.fieldprocessor;

import com.zalrizo.util.SelectedValues;

public class RPTFieldProcessorValidValues extends SelectedValues {
  private static final long serialVersionUID = 1L;

  /**
   * Creates a permission parameter.
   * 
   * @param selectedValues
   */
  public RPTFieldProcessorValidValues(String[] selectedValues) {
    super(RPTUniformFieldProcessorPermission.getAllValidValues(), selectedValues);
  }
}
