package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.eltrader.engine.report.ELTEngineTargetingEventSource;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.targetedtree.RPTSingleSourceTreeTargetedField;

/**
 * Targeted field that only takes record values from `ELTEngineTargetingEventSource`. For any other
 * data source it returns the value already stored on the node under this field's tag, leaving that
 * update without effect.
 */
public class ELTEngineTreeTargetedField extends RPTSingleSourceTreeTargetedField {
  
  /**
   * -2 means the tag has not yet been looked up.
   */
  protected int fieldTag_ = -2;
  
  public ELTEngineTreeTargetedField(IRPTTreeFieldMetaData metaData){
    super(metaData);
  }


  @Override
  public double getNumericValueBasedOnRecordFromDataSource(String dataSourceId,
                                                           IRPTRecord record, RPTNode node, RPTTreeElement treeElemet) {
    resolveTags(treeElemet);
    // Example: a record from another source yields the node's current value unchanged.
    if (!dataSourceId.equals(ELTEngineTargetingEventSource.NAME)) {
      return node.getNumericFieldValue(this.fieldTag_);
    } else {
      return super.getNumericValueBasedOnRecordFromDataSource(
          dataSourceId, record, node, treeElemet);
    }
  }


  @Override
  public String getStringValueBasedOnRecordFromDataSource(String dataSourceId,
                                                          IRPTRecord record, RPTNode node, RPTTreeElement treeElemet) {
    resolveTags(treeElemet);
    if (!dataSourceId.equals(ELTEngineTargetingEventSource.NAME)) {
      return node.getStringFieldValue(this.fieldTag_);
    } else {
      return super.getStringValueBasedOnRecordFromDataSource(
          dataSourceId, record, node, treeElemet);
    }
  }

  protected void resolveTags(RPTTreeElement treeElemet) {
    // The outer check skips the lock once the tag is known. The inner check stops two threads that
    // both saw -2 from looking it up twice.
    if (fieldTag_ == -2) {
      synchronized (this) {
        if (fieldTag_ == -2) {
          fieldTag_ = treeElemet.getTreeSpec().getTreeMetaData().getFieldsMetaData()
              .getFieldTagById(this.getIdentifier());
        }
      }
    }
  }

}
