package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecordHolder;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;

/**
 * Base class for table elements. It is a default processor (processing logic)
 * for the {@link com.zalrizo.report.table.RPTTableElementSpec report element specification for a table element} <br/>
 * It is good idea to have a large logic for events processing
 * in a single method such as {@link #processSingleEvent(com.zalrizo.report.RPTEvent)}  <br />
 */
public abstract class RPTAbstractTableElement<Spec extends RPTTableElementSpec>
    extends RPTAbstractElement<Spec> implements IRPTRecordHolder {
  private RPTTableData tableData;
  private RPTTableSummary summary;

  public RPTAbstractTableElement(Spec spec) throws RPTElementStructureException {
    super(spec);
    tableData = createTableData();
  }

  /**
   * Subclasses override this; the base element keeps no extra state to drop.
   */
  protected synchronized void clearState() {
  }

  protected synchronized void resetIndicesCachingFields() {
    if (tableData != null) {
      tableData.resetIndicesCachingFields();
    }
  }

  /**
   * Drops the cached table data and summary so both are rebuilt lazily from the new spec on next
   * access.
   */
  protected void applySpec(Spec spec) {
    tableData = null;
    summary = null;

    RPTTableElementStats stats = (RPTTableElementStats) super.getStatistics();
    stats.addInfoFromSpec(spec);    
  }


  /**
   * Single event processing logic see {@link com.zalrizo.report.RPTAbstractElement#processSingleEvent(com.zalrizo.report.RPTEvent)}
   *
   * @param event
   */
  public void processSingleEvent(RPTEvent event) {
    // Only record events change table content; anything else is passed straight on to listeners.
    if (event instanceof RPTRecordEvent) {
      processRecordEvent((RPTRecordEvent) event);
    } else {
      fireRPTEvent(event);
    }
  }

  /**
   * @return data class for calculation of report tables.
   * Data class for tables contains information about table
   * fields and calculates field values. Created lazily.
   */
  public RPTTableData getTableData() {
    if (tableData == null) {
      tableData = createTableData();
    }
    return tableData;
  }

  /**
   * @return summary element for table.
   * It is the collection of pre-calculated measures for this table element
   * per grouping field values.
   * Returns null if this table does not have any summary
   * dependent fields.
   *
   */
  public RPTTableSummary getSummary() {
    // The summary exists only when some field depends on it; otherwise this stays null, so callers
    // must check hasSummary first.
    if (getTableData().hasSummaryDependentFields() && summary == null) {
      summary = new RPTTableSummary(getTableData());
    }
    return summary;
  }

  /**
   * @return true if current table has summary dependent fields
   */
  public boolean hasSummary() {
    return getTableData().hasSummaryDependentFields();
  }

  /**
   * {@link com.zalrizo.report.record.RPTRecordEventSubtypes#RECORD_ADDED} and other RecordEventSubtypes should be processed differently.
   *
   * @param event new event to process
   * @see com.zalrizo.report.record.RPTRecordEventSubtypes
   */
  protected abstract void processRecordEvent(RPTRecordEvent event);

  public RPTTableElementSpec getTableSpec() {
    return (RPTTableElementSpec) spec_;
  }


  protected RPTTableData createTableData() {
    return new RPTTableData(getTableSpec());
  }

  protected IRPTEventContext createEventContext() {
    return new RPTRecordEventContext(getTableData());
  }

  public IRPTElementStats getStatistics() {
    RPTTableElementStats stats = (RPTTableElementStats) super.getStatistics();
    // The record count is refreshed on each call so the statistics are current when read.
    stats.setRecordCount(getRecordCount());
    return stats;
  }

  protected RPTDefaultElementStats createElementStatistics() {
    return new RPTTableElementStats();
  }

  public boolean shouldCollectFieldTimeStats() {
    // Per-field timing is collected only when time statistics are on and the extended mode is
    // selected.
    return statistics_.isTimeStatisticsEnabled() && statistics_.isExtendedTimeStatsMode();
  }

  public void updateFieldTimeStatistics(Object field, long time) {
    RPTTableElementStats stats = (RPTTableElementStats) super.getStatistics();
    stats.addFieldCalculatingTime(field.toString(), time);
  }

  protected void onRecordUpdated(IRPTTableRecord record) {
    if (getTableData().hasSummaryDependentFields()) {
      getSummary().recordUpdated(record);
    }
  }

  protected void onRecordAdded(IRPTTableRecord tableRecord) {
    if (getTableData().hasSummaryDependentFields()) {
      getSummary().recordAdded(tableRecord);
    }
  }

  protected void onRecordRemoved(IRPTTableRecord newRecord) {
    if (getTableData().hasSummaryDependentFields()) {
      getSummary().recordRemoved(newRecord);
    }
  }

  protected void processSummaryDependentFields(RPTEvent event) {
    // Recalculation is skipped unless the summary reported a change since its last clear.
    if (getTableData().hasSummaryDependentFields() && getSummary().wereChanged()) {
      // all affected records are recalculated
      processSummaryDependentFields(event, getTableData());
    }
  }

  public void processSummaryDependentFields(RPTEvent event, RPTTableData tableData) {
    for (IRPTTableRecord record : getSummary().getAffectedRecords()) {
      // Flags are cleared before each record so wereFieldsChanged reflects only that record's
      // recalculation.
      tableData.markAllFieldsNonChanged();
      record.calculateFieldValues(this, event, RPTCalculationReason.SUMMARY_UPDATED);
      if (tableData.wereFieldsChanged()) {
        // An event is fired only for records whose values actually changed; the cast assumes table
        // records also implement IRPTRecordUpdate.
        RPTTableEvent tableEvent = new RPTTableEvent(this, getEventContext(), (IRPTRecordUpdate) record, true);
        fireRPTEvent(tableEvent);
      }
    }
    // After the loop all flags and the summary change result are reset, so the next pass starts
    // clean.
    tableData.markAllFieldsNonChanged(true);
    getSummary().clearChangeResult();
  }

}
