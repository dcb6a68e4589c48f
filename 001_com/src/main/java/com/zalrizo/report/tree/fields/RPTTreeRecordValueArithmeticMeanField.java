/*
 * Feeds the arithmetic mean base with per-leaf values drawn from a configured record field, and
 * offers the same read on bare records through getRecordFieldValue. The metadata must be the plain
 * record-value type so that the field identifier can be read from it.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTTreeRecordValueField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeRecordValueArithmeticMeanField extends RPTArithmeticMeanFieldBase implements IRPTTreeRecordValueField
{
  public RPTTreeRecordValueArithmeticMeanField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordValueFieldMetaData.class.getName() + "\"");
  }

  /**
   * A field missing from the record's context gives NaN rather than an exception.
   */
  protected double getRecordFieldValue(IRPTRecord record)
  {
    double value = Double.NaN;
    int fieldIndex = record.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
    if (fieldIndex >= 0)
      value = record.getNumericFieldValueAt(fieldIndex);
    return value;
  }

  protected double getLeafNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    IRPTRecord record = node.getRecordForCalculation();
    double value = Double.NaN;
    // A preset calculation value on the node overrides the record, and with neither a preset value
    // nor a record the leaf contributes NaN.
    if (node.isRecordFieldValueForCalculationSet())
      value = node.getNumericRecordFieldValueForCalculation();
    else
      if (record != null)
        value = getRecordFieldValue(record);
    return value;
  }

  protected Object getRecordFieldIdentifier()
  {
    return ((RPTTreeRecordValueFieldMetaData) getFieldMetaData()).getRecordFieldId();
  }

  /**
   * Reports the record field identifier as the source dependency, whatever tree spec or record set
   * is passed.
   */
  public Object getSourceRecordDependency(RPTTreeElementSpec treeSpec, Object recordSetId)
  {
    return getRecordFieldIdentifier();
  }
}
