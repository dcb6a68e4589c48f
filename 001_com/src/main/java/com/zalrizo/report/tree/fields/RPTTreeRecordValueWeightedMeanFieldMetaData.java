/*
 * Weighted-mean metadata extended with the record field identifier that the record-value weighted
 * mean field reads.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeRecordValueWeightedMeanFieldMetaData extends RPTWeightedMeanFieldMetaData
{
  public static String getTypeDescription()
  {
    return "Record value weighted mean field";
  }

  public Object getRecordFieldId()
  {
    return recordFieldId_;
  }

  public void setRecordFieldId(String recordFieldId)
  {
    recordFieldId_ = recordFieldId;
  }

  protected String recordFieldId_;
}
