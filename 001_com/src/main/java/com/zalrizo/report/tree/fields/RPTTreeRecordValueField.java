/*
 * Reads one configured field from the record attached to a tree node, as a number or as a string,
 * and acts as the base that other record-based fields extend by overriding its record and index
 * lookups. Both getters first honour a calculation value preset on the node, then fall back to the
 * record. They give NaN or null when the record is absent or lacks the field.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTTreeRecordValueField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeRecordValueField extends RPTConstantField implements IRPTTreeRecordValueField
{
  public RPTTreeRecordValueField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordValueFieldMetaData.class.getName() + "\"");
  }

  /**
   * The index is resolved on each call through the record's own context, so records from different
   * contexts may map the same identifier to different indices.
   */
  protected int getFieldIndex(IRPTRecord record, Object fieldId)
  {
    return record.getRecordContext().getFieldIndex(fieldId);
  }

  /**
   * Subclasses override this to pick a different record, as the by-index field does, and both
   * getters below always go through it.
   */
  protected IRPTRecord getRecordFromNode(RPTNode node)
  {
    return node.getRecordForCalculation();
  }

  public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    IRPTRecord record = getRecordFromNode(node);
    double value = Double.NaN;
    // This check comes before the record lookup, so a preset value wins even when a record exists,
    // although the record has already been fetched either way.
    if (node.isRecordFieldValueForCalculationSet())
      value = node.getNumericRecordFieldValueForCalculation();
    else
      if (record != null)
      {
        int fieldIndex = getFieldIndex(record, getRecordFieldIdentifier());
        if (fieldIndex >= 0)
          value = record.getNumericFieldValueAt(fieldIndex);
      }
    return value;
  }

  /**
   * Mirrors the numeric getter, with null in place of NaN.
   */
  public String getStringValue(RPTNode node, RPTTreeElement element, RPTEvent event)
  {
    IRPTRecord record = getRecordFromNode(node);
    String value = null;
    if (node.isRecordFieldValueForCalculationSet())
      value = node.getStringRecordFieldValueForCalculation();
    else if (record != null)
    {
      int fieldIndex = getFieldIndex(record, getRecordFieldIdentifier());
      if (fieldIndex >= 0)
        value = record.getStringFieldValueAt(fieldIndex);
    }
    return value;
  }

  protected Object getRecordFieldIdentifier()
  {
    return ((RPTTreeRecordValueFieldMetaData) getFieldMetaData()).getRecordFieldId();
  }

  /**
   * The dependency is the record field identifier, regardless of the arguments.
   */
  public Object getSourceRecordDependency(RPTTreeElementSpec treeSpec, Object recordSetId)
  {
    return getRecordFieldIdentifier();
  }
}
