/*
 * Metadata for fields that combine a record field with a fallback to a grouping ancestor, adding
 * the grouper id that names which ancestor to read.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeRecordAndParentValueFieldMetaData extends RPTTreeRecordValueFieldMetaData
{
  public RPTTreeRecordAndParentValueFieldMetaData()
  {
  }

  public RPTTreeRecordAndParentValueFieldMetaData(Object id, String recordFieldId, String grouperId)
  {
    super(id, recordFieldId);
    grouperId_ = grouperId;
  }

  public Object getGrouperId()
  {
    return grouperId_;
  }

  public void setGrouperId(String grouperId)
  {
    grouperId_ = grouperId;
  }

  /**
   * Stored as a String though it is exposed as an Object, and null when the no-argument
   * constructor is used and no setter follows.
   */
  protected String grouperId_;
}
