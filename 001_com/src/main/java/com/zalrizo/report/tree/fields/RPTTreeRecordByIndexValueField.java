/*
 * Chooses which of a node's records supplies the value by its position, not by taking the node's
 * calculation record, and reuses the inherited record-value lookups unchanged.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTRecordContainer;
import com.zalrizo.report.tree.RPTNode;

public class RPTTreeRecordByIndexValueField extends RPTTreeRecordValueField
{
  public RPTTreeRecordByIndexValueField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordByIndexValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordByIndexValueFieldMetaData.class.getName() + "\"");
  }

  /**
   * Only record-container nodes yield a record here; any other node returns null, which leaves the
   * inherited getters with no record to read.
   */
  protected IRPTRecord getRecordFromNode(RPTNode node)
  {
    IRPTRecord record = null;
    if (node instanceof IRPTRecordContainer)
    {
      IRPTRecordContainer container = (IRPTRecordContainer) node;
      int recordCount = container.getRecordCount();
      int recordIndex = getRecordIndex();
      // Negative indices count back from the end. With 5 records, -1 becomes 4, while -6 becomes
      // -1 and is rejected by the range check below, as is any index of 5 or more.
      if (recordIndex < 0)
        recordIndex += recordCount;
      if (recordIndex >= 0 && recordIndex < recordCount)
      {
        Object recordIdentifier = container.getRecordIdentifierAt(recordIndex);
        // A null identifier at a valid position also yields no record.
        if (recordIdentifier != null)
          record = container.getRecord(recordIdentifier);
      }
    }
    return record;
  }

  protected int getRecordIndex()
  {
    return ((RPTTreeRecordByIndexValueFieldMetaData) getFieldMetaData()).getRecordIndex();
  }
}
