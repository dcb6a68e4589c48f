package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.eltrader.engine.report.ELTEngineStateReport;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeRecordValueField;
import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;

/**
 * Shows a connection's trn destinations as one sorted string joined with "; ". It reads the
 * Connection field from the node's record and asks the provider held by the `ELTEngineStateReport`
 * instance. The result is null when the node has no record, the record lacks Connection, or no
 * provider is set.
 */
public class ELTTrnDestinationsField extends RPTTreeRecordValueField {

  private static final String connectionFieldName = "Connection";

  public ELTTrnDestinationsField(IRPTTreeFieldMetaData metaData) {
    super(metaData);
  }

  @Override
  public String getStringValue(RPTNode node, RPTTreeElement treeElement,
      RPTEvent event) {
    String result = null;
    IRPTRecord nodeRecord = getRecordFromNode(node);
    if (nodeRecord != null) {
      int connIndex = getFieldIndex(nodeRecord, connectionFieldName);
      // A negative index means the record has no Connection field.
      if (connIndex >= 0) {
        String connectionName = nodeRecord.getStringFieldValueAt(connIndex);
        IELTTrnDestinationsProvider trnDestsProvider = getTrnDestinationsProvider();
        if (trnDestsProvider != null) {
          String[] dests = trnDestsProvider.getTrnDestinations(connectionName);
          // Sorting gives a stable display order. For example, {"B", "A"} becomes "A; B".
          Arrays.sort(dests);
          result = UtilityFunctions.arrayToString(dests, "; ");
        }
      }
    }
    return result;
  }

  /**
   * Returns the provider of the trn. destinations of connections
   */
  protected IELTTrnDestinationsProvider getTrnDestinationsProvider() {
    // Resolved on each call, so a provider set later is picked up.
    return (ELTEngineStateReport.getInstance().getTrnDestinationsProvider());
  }

  public Object[] getSameLevelDependencies(RPTTreeElementSpec treeElement,
      Object levelIdentifier) {
    // Declaring Connection as a same-level dependency makes this field recompute when the
    // connection value changes.
    return new Object[] { connectionFieldName };
  }
}
