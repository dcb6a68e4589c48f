/*
 * Metadata holding the record field identifier that record-value fields read, on top of the base
 * field identity.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeRecordValueFieldMetaData extends RPTTreeFieldMetaData
{
  public RPTTreeRecordValueFieldMetaData()
  {
  }

  public RPTTreeRecordValueFieldMetaData(Object id, String recordFieldId)
  {
    super(id);
    recordFieldId_ = recordFieldId;
  }

  /**
   * A fixed label naming this metadata type.
   */
  public static String getTypeDescription()
  {
    return "Record value field";
  }

  public Object getRecordFieldId()
  {
    return recordFieldId_;
  }

  public void setRecordFieldId(String recordFieldId)
  {
    recordFieldId_ = recordFieldId;
  }

  /**
   * Stored as a String and returned as an Object, and null when the no-argument constructor is
   * used without a later setter call.
   */
  protected String recordFieldId_;
}
