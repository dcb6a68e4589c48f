/*
 * Supplies each leaf's numeric record-field value to the all-or-none summation base, which does
 * the aggregation over the tree. A leaf takes the node's preset calculation value when one is set,
 * otherwise the configured field of the node's calculation record, and NaN when neither gives a
 * value. It also holds a cached field-index slot that reset clears.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTTreeRecordValueField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

public class RPTTreeRecordValueAllOrNoneSummationHelperField extends RPTAllOrNoneSummationHelperFieldBase implements IRPTIndicesCachingField, IRPTTreeRecordValueField
{
  public RPTTreeRecordValueAllOrNoneSummationHelperField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordValueFieldMetaData.class.getName() + "\"");
    // Calling reset here puts the cache into its not-yet-looked-up state before first use.
    reset();
  }

  protected int getFieldIndex(IRPTRecord record, Object identifier)
  {
    return record.getRecordContext().getFieldIndex(identifier);
  }

  protected double getLeafNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    IRPTRecord record = node.getRecordForCalculation();
    double value = Double.NaN;
    // The node's preset calculation value takes priority even when a record is present.
    if (node.isRecordFieldValueForCalculationSet())
      value = node.getNumericRecordFieldValueForCalculation();
    else
      if (record != null)
      {
        int fieldIndex = getFieldIndex(record, getRecordFieldIdentifier());
        if (fieldIndex >= 0)
          value = record.getNumericFieldValueAt(fieldIndex);
      }
    // The raw value, which may be NaN, passes through the base class's composeDouble with a zero
    // second argument instead of being returned directly.
    return composeDouble(value, 0L);
  }

  protected Object getRecordFieldIdentifier()
  {
    return ((RPTTreeRecordValueFieldMetaData) getFieldMetaData()).getRecordFieldId();
  }

  public void reset()
  {
    // The value -2 marks the slot as not looked up. cacheFieldIndex performs the lookup only while
    // this marker is present, so a stored result is reused until the next reset.
    cachedFieldIndex_ = -2;
  }

  private void cacheFieldIndex(RPTNode node)
  {
    if (cachedFieldIndex_ == -2)
    {
      cachedFieldIndex_ = getFieldIndex(node, getIdentifier());
    }
  }
  
  private int cachedFieldIndex_;

  /**
   * The dependency reported is the record field identifier, and both arguments are ignored.
   */
  public Object getSourceRecordDependency(RPTTreeElementSpec treeSpec, Object recordSetId)
  {
    return getRecordFieldIdentifier();
  }
}
