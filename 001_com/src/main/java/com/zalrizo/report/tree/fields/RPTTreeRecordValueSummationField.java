/*
 * Supplies leaf values to the summation base from a configured record field, so that the base can
 * aggregate them up the tree. The index lookup sits in getRecordFieldIndex so that a subclass can
 * change how the field is located without touching the leaf logic.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTTreeRecordValueField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeRecordValueSummationField extends RPTSummationFieldBase implements IRPTTreeRecordValueField
{
  public RPTTreeRecordValueSummationField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordValueFieldMetaData.class.getName() + "\"");
  }

  protected int getRecordFieldIndex(IRPTRecord record)
  {
    return record.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
  }

  protected double getLeafNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    IRPTRecord record = node.getRecordForCalculation();
    double value = Double.NaN;
    // A preset calculation value on the node takes priority; otherwise the record's field is read,
    // and a missing record or field gives NaN.
    if (node.isRecordFieldValueForCalculationSet())
      value = node.getNumericRecordFieldValueForCalculation();
    else
      if (record != null)
        {
        int fieldIndex = getRecordFieldIndex(record);
        if (fieldIndex >= 0)
          value = record.getNumericFieldValueAt(fieldIndex);
      }
    return value;
  }

  protected Object getRecordFieldIdentifier()
  {
    return ((RPTTreeRecordValueFieldMetaData) getFieldMetaData()).getRecordFieldId();
  }

  /**
   * Reports the record field identifier as the dependency and ignores the arguments.
   */
  public Object getSourceRecordDependency(RPTTreeElementSpec treeSpec, Object recordSetId)
  {
    return getRecordFieldIdentifier();
  }
}
