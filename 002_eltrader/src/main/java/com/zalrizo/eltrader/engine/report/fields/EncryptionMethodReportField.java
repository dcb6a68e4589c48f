/*
 * Record field that returns the inherited value, except at Engine grouper nodes, where it returns
 * null when field 1 of the event's new record equals "client". At those nodes the event must be an
 * `RPTRecordEvent`.
 */
package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;

/**
 * EncryptionMethodReportField describes how displays encryption of
 * engines in the report
 */
public class EncryptionMethodReportField extends RecordFieldRepresenter {

  public EncryptionMethodReportField(IRPTTreeFieldMetaData metaData) {
    super(metaData);
  }

  @Override
  public String getStringValue(RPTNode node, RPTTreeElement treeElement, RPTEvent event) {
    String result = super.getStringValue(node, treeElement, event);
    if(node.getGrouperIdentifier().equals("Engine")){
      IRPTRecord record = ((RPTRecordEvent)event).getNewRecord();
      // Field 1 is read by fixed position, not by name.
      String descriptionFieldValue = record.getStringFieldValueAt(1);
      if(descriptionFieldValue.equals("client")){
        result = null;
      }
    }
    return result;
  }


}
