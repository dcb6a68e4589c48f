/*
 * Gives the multiplication base the numeric value of a configured record field for each leaf.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public class RPTTreeRecordValueMultiplicationField extends RPTMultiplicationFieldBase
{
  public RPTTreeRecordValueMultiplicationField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordValueFieldMetaData.class.getName() + "\"");
  }

  /**
   * Reads only the node's calculation record and, unlike the other record-value fields here, does
   * not consult a value preset on the node. A missing record or field gives NaN.
   */
  protected double getLeafNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    IRPTRecord record = node.getRecordForCalculation();
    double value = Double.NaN;
    if (record != null)
    {
      int fieldIndex = record.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
      if (fieldIndex >= 0)
        value = record.getNumericFieldValueAt(fieldIndex);
    }
    return value;
  }

  protected Object getRecordFieldIdentifier()
  {
    return ((RPTTreeRecordValueFieldMetaData) getFieldMetaData()).getRecordFieldId();
  }
}
