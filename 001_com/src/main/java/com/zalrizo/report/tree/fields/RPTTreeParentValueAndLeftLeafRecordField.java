/*
 * Resolves a record-field value for a tree node by falling back through three sources: a value
 * already stored on the node under this field's identifier, then a record reached by walking down
 * from the node, then the value held by the grouping ancestor named in the metadata. NaN and null
 * mark a missing numeric or string value at each stage, so each later source is consulted only
 * while the result is still missing. The constructor requires record-and-parent metadata because
 * the grouper id is read from it on every fallback to the ancestor.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.IRPTParentValueAccessorField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public class RPTTreeParentValueAndLeftLeafRecordField extends RPTTreeRecordValueField implements IRPTParentValueAccessorField
{
  public RPTTreeParentValueAndLeftLeafRecordField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    // The check runs after super() because getGrouperId casts the metadata to this subtype, so any
    // other metadata fails here at construction.
    if (!(fieldMetaData instanceof RPTTreeRecordAndParentValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordAndParentValueFieldMetaData.class.getName() + "\"");
  }

  public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    double value = Double.NaN;
    int fieldIndex = getFieldIndex(node, getIdentifier());
    if (fieldIndex >= 0)
      value = node.getNumericFieldValueAt(fieldIndex);
    // A stored node value wins, and the walk below runs only when the node had no field index or
    // held NaN.
    if (Double.isNaN(value))
    {
      RPTNode aNode = node;
      do
      {
        IRPTRecord record = getRecordFromNode(aNode);
        if (record != null)
        {
          fieldIndex = getFieldIndex(record, getRecordFieldIdentifier());
          if (fieldIndex >= 0)
            value = record.getNumericFieldValueAt(fieldIndex);
        }
        // Inner nodes step to their first child and leaves step to their next sibling. From an
        // inner node the walk therefore reaches the leftmost leaf, then moves right along that
        // leaf's siblings until a record gives a non-NaN value or the siblings run out.
        aNode = aNode.isLeaf() ? (RPTNode) aNode.getNextSibling() : (RPTNode) aNode.getChildAt(0);
      }
      while (aNode != null && Double.isNaN(value));
      if (Double.isNaN(value))
      {
        // The last resort is the grouping ancestor chosen by the metadata's grouper id, and its
        // value may still be NaN.
        value = node.getGroupingAncestorNumericValue(getGrouperId());
      }
    }
    return value;
  }

  public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    String value = null;
    int fieldIndex = getFieldIndex(node, getIdentifier());
    if (fieldIndex >= 0)
      value = node.getStringFieldValueAt(fieldIndex);
    if (value == null)
    {
      RPTNode aNode = node;
      do
      {
        IRPTRecord record = getRecordFromNode(aNode);
        if (record != null)
        {
          fieldIndex = getFieldIndex(record, getRecordFieldIdentifier());
          if (fieldIndex >= 0)
            value = record.getStringFieldValueAt(fieldIndex);
        }
        // Unlike the numeric walk, the string walk stops at the first leaf it reaches, so only the
        // leftmost leaf's record is consulted and not its siblings.
        aNode = aNode.isLeaf() ? null : (RPTNode) aNode.getChildAt(0);
      }
      while (aNode != null && value == null);
      if (value == null)
      {
        value = node.getGroupingAncestorStringValue(getGrouperId());
      }
    }
    return value;
  }

  public int getCalculationMode()
  {
    return 1;
  }
  
  protected Object getGrouperId()
  {
    return ((RPTTreeRecordAndParentValueFieldMetaData) getFieldMetaData()).getGrouperId();
  }

  /**
   * Reports the grouper id as the level this field reads, which is the same ancestor used in both
   * fallbacks.
   */
  public Object getAccessedLevelIdentifier()
  {
    return getGrouperId();
  }
}
