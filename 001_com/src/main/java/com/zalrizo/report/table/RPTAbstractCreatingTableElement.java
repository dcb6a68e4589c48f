/*
 * Table element base that builds each new table record from a source record. It wraps the source
 * in a default table record, clears the change marks, calculates the field values, and then
 * detaches the source.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;

public abstract class RPTAbstractCreatingTableElement<Spec extends RPTTableElementSpec> extends RPTAbstractTableElement<Spec> {

  public RPTAbstractCreatingTableElement(Spec spec) throws RPTElementStructureException {
    super(spec);
  }

  /**
   * Creates new record with values of all fields of source records attached and calculated.
   */
  protected IRPTTableRecord createTableRecord(IRPTRecord recordUpdate, RPTEvent event) {
    IRPTTableRecord newTableRecord = new RPTDefaultTableRecord(getTableData(), recordUpdate);
    // Change marks are cleared first so that the calculation only sees changes made for this
    // record.
    getTableData().markAllFieldsNonChanged();
    newTableRecord.calculateFieldValues(this, event, RPTCalculationReason.REGULAR);
    newTableRecord.setSourceRecord(null);
    return newTableRecord;
  }

}
