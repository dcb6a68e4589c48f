/*
 * Provides the weighted mean base with each leaf's value from a configured record field. Its
 * metadata must be the weighted-mean record-value type, which carries the field identifier in
 * addition to what the weighted-mean base metadata holds.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTTreeRecordValueField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeRecordValueWeightedMeanField extends RPTWeightedMeanFieldBase implements IRPTTreeRecordValueField
{
  public RPTTreeRecordValueWeightedMeanField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordValueWeightedMeanFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordValueWeightedMeanFieldMetaData.class.getName() + "\"");
  }

  /**
   * Returns NaN when the record's context has no index for the field.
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
    // A value preset on the node overrides the record, and with neither a preset value nor a
    // record the leaf yields NaN.
    if (node.isRecordFieldValueForCalculationSet())
      value = node.getNumericRecordFieldValueForCalculation();
    else
      if (record != null)
        value = getRecordFieldValue(record);
    return value;
  }

  /**
   * Casts to the weighted-mean metadata type that the constructor checked, not to the plain
   * record-value metadata used by the sibling fields.
   */
  protected Object getRecordFieldIdentifier()
  {
    return ((RPTTreeRecordValueWeightedMeanFieldMetaData) getFieldMetaData()).getRecordFieldId();
  }

  public Object getSourceRecordDependency(RPTTreeElementSpec treeSpec, Object recordSetId)
  {
    return getRecordFieldIdentifier();
  }
}
