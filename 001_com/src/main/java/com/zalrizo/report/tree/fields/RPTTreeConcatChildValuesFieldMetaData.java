package com.zalrizo.report.tree.fields;

/**
 * Meta data for the concat field; the separator defaults to "/" when none is set.
 */
public class RPTTreeConcatChildValuesFieldMetaData extends RPTTreeRecordValueFieldMetaData {
  private String separator = "/";

  public RPTTreeConcatChildValuesFieldMetaData() {
  }

  public RPTTreeConcatChildValuesFieldMetaData(Object recordFieldId, String separator) {
    // The separator is passed to the parent constructor and also stored in this class's own field.
    super(recordFieldId, separator);
    this.separator = separator;
  }

  public String getSeparator() {
    return separator;
  }

  public void setSeparator(String separator) {
    this.separator = separator;
  }
}
