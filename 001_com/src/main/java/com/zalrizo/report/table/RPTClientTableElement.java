/*
 * Table element for client tables whose records hold their own field values, copied from source
 * records or record updates. Record creation, change and update follow the same order: clear
 * change marks, copy the mapped source values into the record while marking changed fields,
 * calculate the fields with the source attached, then detach it. After a change or an update the
 * summary is notified, and the record subscription is refreshed when a subscription field changed.
 * Firing a table event clears the change marks, and removed client records are unbound from their
 * owner.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableElement;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableRecord;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RPTClientTableElement extends RPTTargetedTableElement<RPTClientTableElementSpec> {

  public RPTClientTableElement(RPTClientTableElementSpec spec) throws RPTElementStructureException {
    super(spec);
  }

  /**
   * The state is cleared before the flush event is fired, and both run under the element lock.
   */
  public synchronized void clear() {
    clearState();
    fireRPTEvent(new RPTFlushEvent(this));
  }

  /**
   * Client table data is required because the record methods below cast getTableData() to
   * RPTClientTableData.
   */
  protected RPTTableData createTableData() {
    return new RPTClientTableData(getSpec());
  }

  protected void updateRecordSubscription(RPTTargetedTableRecord targetedRecord, boolean subscribe, boolean unsubscribe) {
    super.updateRecordSubscription(targetedRecord, subscribe, unsubscribe);
  }

  /**
   * Creates new record with values of all fields of source records attached and calculated.
   */
  protected IRPTTableRecord createTableRecord(IRPTRecord sourceRecord, RPTEvent event) {
    RPTClientTableData tableData = (RPTClientTableData) getTableData();
    RPTClientTableRecord newTableRecord = new RPTClientTableRecord(this, tableData, sourceRecord);
    tableData.markAllFieldsNonChanged();
    // With forceSet true, stable fields are copied too and every copied field is marked changed,
    // so the first calculation sees all of them as changed.
    updateRecordValues(sourceRecord, newTableRecord, true);
    newTableRecord.calculateFieldValues(this, event, RPTCalculationReason.RECORD_CREATED);
    // The source is detached once its values have been used by the calculation.
    newTableRecord.setSourceRecord(null);
    // Marks are cleared again so that changes from creation are not seen by the next operation on
    // the shared table data.
    tableData.markAllFieldsNonChanged();
    return newTableRecord;
  }

  /**
   * Changes field values in the given table record with values from the source record,
   * recalculates the fields of the record and updates its subscription when
   * subscription fields have changed.
   *
   * @param sourceRecord record from which the new values are taken
   * @param targetRecord table record that must be updated
   */
  protected synchronized void changeRecordImpl(
      IRPTRecord sourceRecord, @Nonnull IRPTTableRecord targetRecord, RPTEvent event) {
    RPTClientTableRecord clientTableRecord = (RPTClientTableRecord) targetRecord;
    RPTClientTableData tableData = (RPTClientTableData) getTableData();
    // Change marks live in the table data shared by all records, so they are reset before each
    // record is processed.
    tableData.markAllFieldsNonChanged();
    // forceSet false leaves stable fields with the values they got at creation.
    updateRecordValues(sourceRecord, clientTableRecord, false);
    clientTableRecord.setSourceRecord(sourceRecord);
    clientTableRecord.calculateFieldValues(this, event);
    clientTableRecord.setSourceRecord(null);

      // The summary is notified on every change, whether or not any field changed.
      onRecordUpdated(clientTableRecord);
    // Resubscription happens only when the calculation changed a subscription field.
    if (tableData.wereSubscriptionFieldsChanged()) {
      updateRecordSubscription(clientTableRecord, false, false);
    }
  }

  protected synchronized IRPTRecordUpdate updateRecordImpl(
      IRPTRecordUpdate sourceRecordUpdate, @Nonnull IRPTTableRecord targetRecord, RPTEvent event) {
    RPTClientTableRecord clientTableRecord = (RPTClientTableRecord) targetRecord;
    RPTClientTableData tableData = (RPTClientTableData) getTableData();
    tableData.markAllFieldsNonChanged();
    // Only the fields carried by the update are copied, and stable fields are skipped.
    updateRecordValues(sourceRecordUpdate, clientTableRecord);
    // The update, not a full record, is attached during calculation and removed afterwards.
    clientTableRecord.setSourceRecordUpdate(sourceRecordUpdate);
    clientTableRecord.calculateFieldValues(this, event);
    clientTableRecord.setSourceRecordUpdate(null);

    onRecordUpdated(clientTableRecord);
    if (tableData.wereSubscriptionFieldsChanged()) {
      updateRecordSubscription(clientTableRecord, false, false);
    }
    // The same target record is returned as the update result.
    return clientTableRecord;
  }

  @Nullable
  protected IRPTTableRecord updateRecordImpl(IRPTRecord sourceRecord, @Nonnull IRPTTableRecord targetRecord, RPTEvent event) {
    // The full-record path delegates to changeRecordImpl and returns the target record passed in.
    changeRecordImpl(sourceRecord, targetRecord, event);
    return targetRecord;
  }

  /**
   * Copies the values of the source record fields that belong to this table into the
   * table record and marks changed fields. Stable fields are only set when
   * <code>forceSet</code> is true; in that case all copied fields are marked changed.
   */
  protected void updateRecordValues(IRPTRecord sourceRecord, RPTClientTableRecord clientTableRecord, boolean forceSet) {
    RPTClientTableData tableData = (RPTClientTableData) getTableData();
    IRPTRecordContext recordContext = sourceRecord.getRecordContext();
    int sourceFieldCount = recordContext.getFieldCount();
    // fieldMapping maps a source field index to a table field index. Example: for [-1, 4, 0],
    // source field 0 is skipped, field 1 goes to table index 4, and field 2 goes to index 0.
    int[] fieldMapping = tableData.getSourceFieldMapping(recordContext);
    for (int sourceFieldIndex = 0; sourceFieldIndex < sourceFieldCount; sourceFieldIndex++) {
      int tableFieldIndex = fieldMapping[sourceFieldIndex];
      if (tableFieldIndex < 0) { // means that source field does not belong to this table
        continue;
      }
      if (!forceSet && tableData.isFieldStableAt(tableFieldIndex)) { // we skip stable fields for updated events
        continue;
      }

      // The table field's type selects the numeric or string setter, and the source value is read
      // with the same type.
      if (tableData.isFieldNumericAt(tableFieldIndex)) {
        boolean valueChanged =
            clientTableRecord.setNumericFieldValueAt(sourceRecord.getNumericFieldValueAt(sourceFieldIndex), tableFieldIndex);
        // With forceSet, the field is marked even when the new value equals the one already
        // stored.
        if (valueChanged || forceSet) {
          tableData.setFieldChangedAt(tableFieldIndex);

        }
      } else {
        boolean valueChanged =
            clientTableRecord.setStringFieldValueAt(sourceRecord.getStringFieldValueAt(sourceFieldIndex), tableFieldIndex);
        if (valueChanged || forceSet) {
          tableData.setFieldChangedAt(tableFieldIndex);
        }
      }
    }
  }

  /**
   * Copies the updated values of the record update that belong to this table into the
   * table record, skipping stable fields, and marks changed fields.
   */
  protected void updateRecordValues(IRPTRecordUpdate recordUpdate, RPTClientTableRecord clientTableRecord) {
    RPTClientTableData tableData = (RPTClientTableData) getTableData();
    IRPTRecordContext updateRecordContext = recordUpdate.getRecordContext();
    // Updated numeric and string fields share one position range. For example, 2 numeric and 1
    // string update give positions 0 to 2, and getUpdatedFieldIndexInRecord turns each position
    // into a source field index.
    int updateFiledCount = recordUpdate.getUpdatedNumericFieldCount() + recordUpdate.getUpdatedStringFieldCount();
    int[] fieldMapping = tableData.getSourceFieldMapping(updateRecordContext);
    for (int updateFieldIndex = 0; updateFieldIndex < updateFiledCount; updateFieldIndex++) {
      int sourceFieldIndex = recordUpdate.getUpdatedFieldIndexInRecord(updateFieldIndex);
      int tableFieldIndex = fieldMapping[sourceFieldIndex];
      // A negative mapping skips fields that are not in this table, and stable fields are never
      // overwritten by updates.
      if (tableFieldIndex >= 0 && !tableData.isFieldStableAt(tableFieldIndex)) {
        if (tableData.isFieldNumericAt(tableFieldIndex)) {
          boolean updated =
              clientTableRecord.setNumericFieldValueAt(recordUpdate.getUpdatedNumericFieldValueAt(updateFieldIndex), tableFieldIndex);
          // Unlike the forced record path, a field is marked only when its setter reports a
          // change.
          if (updated) {
            tableData.setFieldChangedAt(tableFieldIndex);
          }
        } else {
          boolean updated =
              clientTableRecord.setStringFieldValueAt(recordUpdate.getUpdatedStringFieldValueAt(updateFieldIndex), tableFieldIndex);
          if (updated) {
            tableData.setFieldChangedAt(tableFieldIndex);
          }
        }
      }
    }
  }

  protected void onRecordRemoved(IRPTTableRecord record) {
    super.onRecordRemoved(record);
    // After the parent's handling, only client table records are unbound from their owner.
    if (record instanceof RPTClientTableRecord) {
      RPTClientTableRecord clientTableRecord = (RPTClientTableRecord) record;
      clientTableRecord.unbindOwner();
    }
  }

  protected void fireRPTEvent(RPTEvent event) {
    super.fireRPTEvent(event);
    // Clearing the marks after each table event keeps one record's changes out of the next
    // record's change detection.
    if (event instanceof RPTTableEvent) {
      getTableData().markAllFieldsNonChanged();
    }
  }

  public IRPTEventContext getPreferredSourceEventContext() {
    IFieldsMetaData fieldsMetaData = getSpec().getTableMetaData().getFieldsMetaData();

    // The preferred context is built from the current event context's field ids with all frontend
    // field ids removed.
    Object[] frontendFieldIds = RPTTableFieldUtil.getFrontendFieldIds(fieldsMetaData);
    Object[] sourceFieldIds =
        ((RPTRecordContext) ((RPTRecordEventContext) getEventContext()).getRecordContext()).getFieldIds();
    Object[] prefferedFieldIds =
        UtilityFunctions.excludeFromArray(sourceFieldIds, frontendFieldIds);
    try {
      return new RPTRecordEventContext(RPTUtilityFunctions.createRecordContext(fieldsMetaData, prefferedFieldIds));
    } catch (RPTException e) {
      // If building the context fails, the error is logged and null is returned, so callers must
      // handle a missing context.
      GlobalSystem.getLogFacility().error().write(e);
      return null;
    }
  }


}
