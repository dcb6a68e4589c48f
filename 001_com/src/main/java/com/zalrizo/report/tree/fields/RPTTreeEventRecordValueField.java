/*
 * Reads a record value for a node, and falls back to the record carried by the triggering event
 * when the node has no record of its own. When the node does have a record, both accessors defer
 * to the record value field this class extends. Without one, an event that is not a record event
 * yields null for strings and NaN for numbers.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

/**
 * Takes the value from the event record when the node has no record of its own.
 */
public class RPTTreeEventRecordValueField extends RPTTreeRecordValueField {
  public RPTTreeEventRecordValueField(IRPTTreeFieldMetaData fieldMetaData) {
    super(fieldMetaData);
  }

  public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    String value = null;
    if (getRecordFromNode(node) == null) {
      IRPTRecord record = getRecordFromEvent(event);
      if (record != null) {
        int index = getFieldIndex(record, getRecordFieldIdentifier());
        value = record.getStringFieldValueAt(index);
      }
    }
    else
      value = super.getStringValue(node, treeElement, event);
    return value;
  }

  public double getNumericValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    double value = Double.NaN;
    if (getRecordFromNode(node) == null) {
      IRPTRecord record = getRecordFromEvent(event);
      if (record != null) {
        int index = getFieldIndex(record, getRecordFieldIdentifier());
        value = record.getNumericFieldValueAt(index);
      }
    }
    else
      value = super.getNumericValue(node, treeElement, event);
    return value;
  }

  public int getCalculationMode() {
    return 1;
  }

  protected IRPTRecord getRecordFromEvent(RPTEvent event) {
    // Only record events supply a record here, namely their new record; any other event type gives
    // null, and the callers then return null or NaN.
    if (event instanceof RPTRecordEvent)
      return ((RPTRecordEvent)event).getNewRecord();
    else
      return null;
  }
}
