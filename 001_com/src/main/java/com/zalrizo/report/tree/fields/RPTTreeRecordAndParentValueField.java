/*
 * Returns a leaf's own record-field value, or otherwise the value held by the grouping ancestor
 * named in the metadata. Non-leaf nodes skip the record lookup entirely, as does any node when no
 * record field identifier is configured, and the resulting NaN or null sends the call straight to
 * the ancestor.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.tree.IRPTParentValueAccessorField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

public class RPTTreeRecordAndParentValueField extends RPTTreeRecordValueField implements IRPTParentValueAccessorField
{
  public RPTTreeRecordAndParentValueField(IRPTTreeFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);
    if (!(fieldMetaData instanceof RPTTreeRecordAndParentValueFieldMetaData))
      throw new IllegalStateException("Field meta data should be \"" + RPTTreeRecordAndParentValueFieldMetaData.class.getName() + "\"");
  }

  public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    // For example, a leaf whose record holds 3.5 returns 3.5. An inner node, or a leaf whose
    // record lacks the field and so yields NaN, takes the ancestor's value instead.
    double value = node.isLeaf() ? getRecordFieldIdentifier() == null ? Double.NaN : super.getNumericValue(node, treeElement, event) : Double.NaN;
    if (Double.isNaN(value))
      value = node.getGroupingAncestorNumericValue((String) getGrouperId());
    return value;
  }

  public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event)
  {
    String value = node.isLeaf() ? getRecordFieldIdentifier() == null ? null : super.getStringValue(node, treeElement, event) : null;
    if (value == null)
      value = node.getGroupingAncestorStringValue((String) getGrouperId());
    return value;
  }
  
  protected Object getGrouperId()
  {
    return ((RPTTreeRecordAndParentValueFieldMetaData) getFieldMetaData()).getGrouperId();
  }

  public Object getAccessedLevelIdentifier()
  {
    return getGrouperId();
  }
}
