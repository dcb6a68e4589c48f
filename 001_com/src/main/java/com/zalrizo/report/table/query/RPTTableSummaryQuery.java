package com.zalrizo.report.table.query;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordHolder;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.report.record.RPTRecordFilterElement;
import com.zalrizo.report.record.RPTRecordFilterElementSpec;
import com.zalrizo.report.table.RPTTableEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.report.util.fields.RPTFieldChangesStack;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.HashMap;

/**
 * Query for a report that gives to the listeners a single report record containing sums
 * for all numeric values in the fields with ids specified at quuery creation time.
 */

public class RPTTableSummaryQuery extends RPTPermissionedTableStateQuery {

    private static final long serialVersionUID = 1L;

    /**
     * Identifiers for the numeric fields to sum up.
     */
    private Object[] fieldIdentifiers;

    /**
     * transient record for the accumulated sums.
     */
    private transient SummaryRecord summaryRecord;

    /**
     * map from record ids to previous values of record fields.
     */
    private transient HashMap<Object,double[]> recordValues;

    /**
     * Constructor
     *
     * @param filter Filter expression for the query (use "" if none).
     * @param metaDataId Metadata identifier.
     * @param fieldIdentifiers Identifiers of the numeric fields to sum up.
     */
    public RPTTableSummaryQuery( String filter, Object metaDataId, Object[] fieldIdentifiers ) {
        super( filter, metaDataId );
        this.fieldIdentifiers = fieldIdentifiers;
    }

    /**
     * Overridden to provide the filter element which intercepts record values when their records are removed
     * from the state.
     */
    protected RPTEventFilterElement createFilterElement( RPTRecordFilterElementSpec elementSpec ) throws RPTElementStructureException {
        return new SummaryElement( elementSpec );
    }

    /** {@inheritDoc} */
    public IRPTStateExtractor createStateExtractor() {
        return new StateExtractor();
    }

    /**
     * Overriden to return the event context wrapping single record for summary values.
     */
    public IRPTEventContext getPreferredEventContext() {
        return new RPTRecordEventContext( getSummaryRecord().getRecordContext() );
    }

    /**
     * Returns record with sums of all selected fields.
     *
     * @return Transient record instance with sums of all selected record fields.
     */
    private SummaryRecord getSummaryRecord() {
        // Created lazily because the field is transient. If creating the record context fails,
        // this stays null and is retried on the next call, so callers must handle null.
        if ( summaryRecord == null ) {
            try {
                summaryRecord = new SummaryRecord( RPTUtilityFunctions.createRecordContext( getMetaDataId(), fieldIdentifiers ) );
            }
            catch ( RPTException ex ) {
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }
        return summaryRecord;
    }

    /**
     * Adds field values from the given record to the summary record and updates record values for this
     * record id.
     *
     * Both for state extraction and for processing incoming events.
     */
    private void addRecordValues( IRPTRecord record ) {
        // Each slot keeps the raw value only when the summary accepted the update, and stays 0
        // otherwise, so a later update or removal subtracts exactly what was added to the sum.
        double[] recordData = new double[ fieldIdentifiers.length ];
        for ( int i = 0; i < fieldIdentifiers.length; i++ ) {
            int index = record.getRecordContext().getFieldIndex( fieldIdentifiers[ i ] );
            if ( index >= 0 && record.getRecordContext().isFieldNumericAt( index ) ) {
                double numericFieldValue = record.getNumericFieldValueAt( index );
                // NaN counts as 0 in the sum, but the raw NaN is what gets stored, so a later
                // delta still treats it as 0 on both sides.
                if ( getSummaryRecord().update( i, nanToZero( numericFieldValue ) ) ) {
                    recordData[ i ] = numericFieldValue;
                }
            }
        }
        // The map is created lazily because it is transient and is null both after deserialization
        // and before the first record arrives.
        if ( recordValues == null ) {
            recordValues = new HashMap<Object,double[]>();
        }
        // A duplicate identifier replaces the stored values without subtracting the old ones from
        // the sum.
        recordValues.put( record.getIdentifier(), recordData );
    }

    /**
     * Removes field values from the given record from the summary record, only when a filter suports client
     * callbacks about updating satisfied entity status (e.g. when there is no filter at all).
     */
    private void removeRecordValues(IRPTRecord r)
    {
        double[] data = recordValues != null ? recordValues.get(r.getIdentifier()) : null;
        for (int i = 0; i < fieldIdentifiers.length; i++)
        {
            int idx = r.getRecordContext().getFieldIndex(fieldIdentifiers[i]);
            if (idx >= 0 && r.getRecordContext().isFieldNumericAt(idx))
            {
                double v = data != null ? data[i] : r.getNumericFieldValueAt(idx);
                // This subtracts the stored value added to the sum, falling back to the record's
                // current field value when none is stored.
                getSummaryRecord().update(i, -nanToZero(v));    // will remove the value, if it is not NaN, otherwise will add 0
            }
        }
        if (recordValues != null)
            recordValues.remove(r.getIdentifier());
    }

    /**
     * Updates summary values for a changed record.
     */
    private void updateRecordValues(IRPTRecord r)
    {
        // This assumes the record was added first; if no entry exists, data is null and data[i]
        // throws.
        double[] data = recordValues.get(r.getIdentifier());
        for (int i = 0; i < fieldIdentifiers.length; i++)
        {
            int idx = r.getRecordContext().getFieldIndex(fieldIdentifiers[i]);
            if (idx >= 0 && r.getRecordContext().isFieldNumericAt(idx))
            {
                double oldValue = data[i];
                double newValue = r.getNumericFieldValueAt(idx);
                // The delta uses the stored old value. For example, old 5 and new 8 add 3, and old
                // NaN and new 4 add 4.
                if (getSummaryRecord().update(i, nanToZero(newValue) - nanToZero(oldValue)))
                    data[i] = newValue;
            }
        }
    }


    public void onRecordAcceptedForState( IRPTRecord record ) {
        // With no filter every record counts as satisfied, so it is added directly; otherwise the
        // decision goes to the permissioned superclass.
        if ( filter_ == null ) {
            addRecordValues( record );
        }
        else {
            super.onRecordAcceptedForState( record );
        }        
    }

    /**
     * Returns transformed value: the same value if it is valid, or 0 if it is NaN.
     */
    private static double nanToZero( double value ) {
        if ( Double.isNaN( value ) ) {
            return 0;
        }
        return value;
    }

    /**
     * Returns hash code of this query
     * 
     * @return Hash code of this query.
     */
    public int hashCode() {
        // Combined like List.hashCode, with multiplier 31 per identifier. A null element throws
        // here.
        int hash = super.hashCode();

        if ( fieldIdentifiers != null ) {
            for( int i = 0; i < fieldIdentifiers.length; i++ ) {
                hash = hash * 31 + fieldIdentifiers[ i ].hashCode();
            }
        }

        return hash;
    }

    /**
     * Compares this query with the given object
     * 
     * @param o Object to compare this query with.
     * @return true if the given object is the same as this query, falose otherwise.
     */
    public boolean equals( Object o ) {
        if ( o == this ) {
            return true;
        }
        else {
            // The cast assumes super.equals already rejected objects of other classes.
            return
                super.equals( o ) &&
                UtilityFunctions.propertiesEqual( fieldIdentifiers, ( ( RPTTableSummaryQuery )o ).fieldIdentifiers );
        }
    }

    /**
     * Implementation of the filter element which notifies the listener that the previous
     * value of record fields should be removed from the sum when the record is removed
     * from the state extraction fully processed.
     */
    class SummaryElement extends RPTRecordFilterElement {

        /**
         * Constructor
         * 
         * @param elementSpec CMF element specification.
         */
        public SummaryElement( RPTRecordFilterElementSpec elementSpec ) throws RPTElementStructureException{
            super( elementSpec );

            // Notification is suppressed so that the add, remove and update hooks fire for every
            // entity, not only when a listener is attached.
            suppressNotification_ = true;       // methods of this element are always called (not only ones with the listener)
        }

        /** {@inheritDoc} */
        public void addSatisfiedEntity( Object entity ) {

            if (entity instanceof IRPTRecord)
            {
                addRecordValues( ( IRPTRecord )entity );
            }
            super.addSatisfiedEntity( entity );
        }
        /** {@inheritDoc} */
        public void removeSatisfiedEntity( Object entity ) {

            if (entity instanceof IRPTRecord)
            {
                removeRecordValues( ( IRPTRecord )entity );
            }
            super.removeSatisfiedEntity( entity );
        }

        /**
         * Called when a satisfied entity has some field change
         *
         * @param entity Satisfied entity which changed.
         */
        @Override
        public void satisfiedEntityUpdated(Object entity)
        {
            if (entity instanceof IRPTRecord)
            {
                updateRecordValues( ( IRPTRecord )entity );
            }
        }

        /** {@inheritDoc} */
        protected void processSingleEvent( RPTEvent event ) {
            // The superclass processes the event first, so the add, remove and update hooks have
            // run before the change check.
            super.processSingleEvent( event );

            // send update of the summary record as an event if it was changed

            SummaryRecord summaryRecord = getSummaryRecord();
            if( summaryRecord != null && summaryRecord.wereFieldsChanged() ) {
                fireRPTEvent( new RPTTableEvent(
                    event.getSource(), RPTTableSummaryQuery.this.getPreferredEventContext(), summaryRecord, true ) );

                // Resetting only after firing makes each change go out exactly once.
                summaryRecord.markAllFieldsNonChanged();
            }
        }
    }

    /**
     * State extractor which gives to the listeners just one report record as the summary
     * report record.
     */
    public class StateExtractor implements IRPTStateExtractor {

        /** {@inheritDoc} */
        public void extractState( IRPTEventListener listener, IRPTStateExtractorHelper helper ) {

            // this method uses getRecordAcceptor method which automatically 
            // includes all permissions into consideration. 
            IRPTTableRecordAcceptor acceptor = null;
            try
            {
                // If this fails, the failure is logged and no state is extracted.
                acceptor = getRecordAcceptor(((IRPTElement)helper.getEventSource()).getSpec());
            }
            catch (RPTAccessException e)
            {
                GlobalSystem.getLogFacility().error().write("Cannot configure record acceptor with source spec. State may not come.");
                GlobalSystem.getLogFacility().error().write(e);
                return;
            }

            // Add values from all accepted records to the summary record first

            if( helper.getEventSource() instanceof IRPTRecordHolder ) {
                IRPTRecordHolder recordHolder = ( IRPTRecordHolder )helper.getEventSource();

                for( IRPTRecord record : recordHolder ){

                    // If you are not permitted to access this record, you will not get its values
                    // should be used for summary field values
                    if (acceptor.acceptRecord(record))
                    {
                        // This goes through onRecordAcceptedForState, so the filter logic is the
                        // same as for live events.
                        onRecordAcceptedForState(record);
                    }
                }

                // Then feed the listener

                listener.processEvent( new RPTTableEvent(
                    recordHolder, RPTRecordEvent.EVENT_RECORD_INSERTED, getSummaryRecord(), true ) );


                // and set 'changed' flag on all values back to 'unchanged'
                // so that they remain visible in the next update (when the update
                // will appear only if something really changes since this moment)
                getSummaryRecord().markAllFieldsNonChanged();
            }
            else {
                GlobalSystem.getLogFacility().error().write( "Cannot extract state from event source:\n" + helper.getEventSource() );
            }
        }
    }

    /**
     * Implementation of the transient record class which holds just one additional
     * operation to add a value to its field and keep listener informed which fields
     * are changed.
     */
    public static class SummaryRecord extends RPTDefaultRecord implements IRPTRecordUpdate {

        private RPTFieldChangesStack changes;

        /**
         * Creates new instance of the summary record with the given record context
         * 
         * @param recordContext Record context for the new instance.
         */
        private SummaryRecord( IRPTRecordContext recordContext ) {
            // Every summary record uses identifier 0, because there is only one per query.
            super( new Long( 0 ), recordContext );

            changes = new RPTFieldChangesStack( recordContext );
        }

        /**
         * Updates field value at specified index by adding the given value to it.
         * Marks the value as changed if operation succeeds.
         *
         * @param index Index of the field to update.
         * @param value Value to add to the field value.
         * 
         * @return Result of the operation.
         */
        public boolean update( int index, double value ) {
            double oldValue = getNumericFieldValueAt( index );
            // A field that is still NaN, meaning it has never been set, takes the value itself
            // instead of NaN plus value, which would stay NaN.
            double newValue = Double.isNaN( oldValue ) ? value : oldValue + value;

            boolean result = setNumericFieldValueAt( newValue, index );

            if( result ) {
                // A field is marked changed only when the set succeeds, so wereFieldsChanged
                // reflects real writes.
                changes.setFieldChangedAt( index );
            }

            return result;
        }

        /**
         * Returns true if any field of the summary record was changed since last reset of the
         * marks about all fields changed.
         * 
         * @return true if any field was changed, false otherwise.
         * @see markAllFieldsNonChanged()
         */
        public boolean wereFieldsChanged() {
            return changes.wereFieldsChanged();
        }

        /**
         * Reset the marks on all field markng them as unchanged.
         */
        public void markAllFieldsNonChanged() {
            changes.markAllFieldsNonChanged();
        }

        /** {@inheritDoc} */
        public int getUpdatedNumericFieldCount() {
            return changes.getChangedNumericFieldCount();
        }

        /** {@inheritDoc} */
        public int getUpdatedStringFieldCount() {
            return changes.getChangedStringFieldCount();
        }

        /** {@inheritDoc} */
        public int getUpdatedFieldIndexInRecord( int updateIndex ) {
            return changes.getChangedFieldIndexInRecord( updateIndex );
        }

        /** {@inheritDoc} */
        public double getUpdatedNumericFieldValueAt( int updateIndex ) {
            return getNumericFieldValueAt( getUpdatedFieldIndexInRecord( updateIndex ) );
        }

        /** {@inheritDoc} */
        public long getUpdatedNanosSinceEpochAt( int updateIndex ) {
            return getNanosSinceEpochAt( getUpdatedFieldIndexInRecord( updateIndex ) );
        }

        /** {@inheritDoc} */
        public String getUpdatedStringFieldValueAt( int updateIndex ) {
            return getStringFieldValueAt( getUpdatedFieldIndexInRecord( updateIndex ) );
        }
        /**
         * Returns true if the field at specified update index is of numeric type
         *
         * @param updateIndex Index of the update.
         *
         * @return true if the field is of numeric type, false otherwise.
         */
        public boolean isUpdatedFieldNumericAt( int updateIndex ) {
            int index = getUpdatedFieldIndexInRecord( updateIndex );

            return getRecordContext().isFieldNumericAt( index );
        }

        /** {@inheritDoc} */
        public IRPTRecord getUpdatedRecord() {
            // The record is its own update, so listeners read the changed fields straight from it.
            return this;
        }

        /** {@inheritDoc} */
        public RPTDefaultRecordUpdate createDefaultUpdate() {
            return new RPTDefaultRecordUpdate( this );
        }
    }
}
