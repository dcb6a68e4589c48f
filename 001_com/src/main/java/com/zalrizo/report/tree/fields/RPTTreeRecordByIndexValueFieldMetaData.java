/*
 * Metadata that adds the record position used by the by-index record field, where a negative
 * position counts back from the last record.
 */
package com.zalrizo.report.tree.fields;

public class RPTTreeRecordByIndexValueFieldMetaData extends RPTTreeRecordValueFieldMetaData
{
  public RPTTreeRecordByIndexValueFieldMetaData()
  {
  }

  public RPTTreeRecordByIndexValueFieldMetaData(Object id, String recordFieldId, int recordIndex)
  {
    super(id, recordFieldId);
    recordIndex_ = recordIndex;
  }

  public int getRecordIndex()
  {
    return recordIndex_;
  }

  public void setRecordIndex(int recordIndex)
  {
    recordIndex_ = recordIndex;
  }

  /**
   * Defaults to 0, the first record, when the no-argument constructor is used.
   */
  private int recordIndex_;
}
