/*
 * Field metadata that adds the name of one other field, stored as a String but returned as an
 * Object, next to the record field identifier passed to the parent.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeDependentFieldMetaData extends RPTTreeFieldMetaData {
  protected String dependsOnField_;

  public RPTTreeDependentFieldMetaData() {}

  public RPTTreeDependentFieldMetaData(Object recordFieldIdentifier, String dependsOnField) {
    super(recordFieldIdentifier);
    dependsOnField_ = dependsOnField;
  }

  public static String getTypeDescription() {
    return "Record value field";
  }

  public Object getDependsOnField() {
    return dependsOnField_;
  }

  public void setDependsOnField(String dependsOnField) {
    this.dependsOnField_ = dependsOnField;
  }
}
