/*
 * A table element whose records copy values from their source records. Before it creates, changes,
 * updates or removes a record, it points its RPTCopyingTableData at the record context of the
 * source involved. This keeps the local/copied split of the fields in line with that source.
 * Records are built as RPTCopyingTableRecord, calculated with the RECORD_CREATED reason, and then
 * cut loose from their source record.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableElement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Table element that copies field values from the source records.
 */
public class RPTCopyingTableElement<Spec extends RPTCopyingTableElementSpec> extends RPTTargetedTableElement<Spec> {
    /**
     * Lets the element factory build this element from a RPTCopyingTableElementSpec, and wraps
     * structure errors as report creation errors.
     */
    private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator<RPTCopyingTableElement<RPTCopyingTableElementSpec>, RPTCopyingTableElementSpec>() {
        public Class getElementClass() {
            return RPTCopyingTableElement.class;
        }

        public Class<RPTCopyingTableElementSpec> getElementSpecClass() {
            return RPTCopyingTableElementSpec.class;
        }

        public RPTCopyingTableElement<RPTCopyingTableElementSpec> createReportElement(RPTCopyingTableElementSpec elementSpec)
                throws RPTReportCreationException {
            try {
                return new RPTCopyingTableElement<RPTCopyingTableElementSpec>(elementSpec);
            } catch (RPTElementStructureException e) {
                throw new RPTReportCreationException(e);
            }
        }
    };
    
    /**
     * Constructs an instance of RPTCopyingTableElement
     *
     * @param elementSpec the specification of the element
     * @throws RPTElementStructureException -
     */
    public RPTCopyingTableElement(RPTCopyingTableElementSpec elementSpec) throws RPTElementStructureException {
        super(elementSpec);
    }

    /**
     * Returns the creator of RPTCopyingTableElement instances.
     *
     * @return element creator
     */
    public static IRPTElementCreator getDefaultElementCreator() {
        return elementCreator;
    }

    protected RPTTableData createTableData() {
        // Copying data is needed because the other overrides cast the table data to
        // RPTCopyingTableData.
        return new RPTCopyingTableData(getTableSpec());
    }

    protected IRPTTableRecord createTableRecord(IRPTRecord sourceRecord, RPTEvent e) {
        // The context must be set before the record is built and calculated, so that the presence
        // flags match this source.
        setSourceRecordContext2(sourceRecord.getRecordContext());
        final IRPTTableRecord createdRecord = new RPTCopyingTableRecord((RPTCopyingTableData)getTableData(), sourceRecord);
        createdRecord.calculateFieldValues(this, e, RPTCalculationReason.RECORD_CREATED);
        // the values are copied, so the record no longer keeps its source record
        createdRecord.setSourceRecord(null);
        return createdRecord;
    }

    /**
     * Synchronized, so that switching the shared source context and changing the record happen as
     * one step for callers that lock this element.
     */
    protected synchronized void changeRecordImpl(IRPTRecord sourceRecord, @Nonnull IRPTTableRecord tableRecord, RPTEvent e) {
        setSourceRecordContext2(sourceRecord.getRecordContext());
        super.changeRecordImpl(sourceRecord, tableRecord, e);
    }

    @Nullable
    protected IRPTTableRecord updateRecordImpl(IRPTRecord sourceRecord, @Nonnull IRPTTableRecord tableRecord, RPTEvent e) {
        setSourceRecordContext2(sourceRecord.getRecordContext());
        return super.updateRecordImpl(sourceRecord, tableRecord, e);
    }

    @Nullable
    protected IRPTRecordUpdate updateRecordImpl(IRPTRecordUpdate recordUpdate, @Nonnull IRPTTableRecord tableRecord, RPTEvent e) {
        // A record update carries its own context, which may differ from the context of the record
        // it changes.
        setSourceRecordContext2(recordUpdate.getRecordContext());
        return super.updateRecordImpl(recordUpdate, tableRecord, e);
    }

    @Override
    protected void onRecordRemoved(IRPTTableRecord record) {
        // The source record was cleared at creation, so the context stored on the record is used
        // instead. Every record here is expected to be an RPTCopyingTableRecord.
        setSourceRecordContext2(((RPTCopyingTableRecord)record).getSourceRecordContext());
        super.onRecordRemoved(record);
    }

    /**
     * The source context state lives in the table data, so it is shared by all records of this
     * element and reset on each call.
     */
    private void setSourceRecordContext2(IRPTRecordContext sourceRecordContext) {
        ((RPTCopyingTableData)getTableData()).setSourceRecordContext(sourceRecordContext);
    }
}
