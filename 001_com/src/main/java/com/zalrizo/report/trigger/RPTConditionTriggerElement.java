/*
 * Abstract trigger node that turns incoming events into trigger events. processSingleEvent filters
 * events through isAppropriateEvent, lets the entity iterator split an accepted event into
 * entities, asks considerEntity whether each one satisfies the condition, and fires the event
 * built by generateTriggerEvent; a status event calls onRecordContextChanged instead. Subclasses
 * build output records, descriptions and firing info from an entity through the helpers here,
 * which read templates and field metadata from the condition spec. The iterator, value buffer and
 * info filler are single instances reused across calls, and processSingleEvent is synchronized on
 * the element.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTElementStatusEvent;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.trigger.util.RPTTriggerEntityRemovedEvent;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;

public abstract class RPTConditionTriggerElement
    extends RPTAbstractElement
    implements IRPTTriggerElement
{
    /**
     * One formatter is used for the description, firing info and matched-entity templates.
     */
    protected TextFormatter formatter_ = new TextFormatter();

    /**
     * Created lazily by getRecordContext; read it through that method so the field is never seen
     * as null.
     */
    protected RPTRecordContext recordContext_;

    /**
     * Source record of the most recent entity that satisfied the condition; null until one does.
     */
    protected IRPTRecord lastSatisfiedRecord_;

    /**
     * One instance, created in applySpec and reinitialized for each appropriate event.
     */
    protected RPTAbstractTriggerEntityIterator entityIterator_;

    /**
     * Reused wrapper that exposes the current entity's values to the firing info template.
     */
    protected EventInfoValueFiller infoValueFiller_ = new EventInfoValueFiller();

    /**
     * When true, a removed entity also produces an RPTTriggerEntityRemovedEvent; false by default.
     */
    private boolean entityRemoveNotify; 
    
    /**
     * Scratch value reused for every field in createOutputRecord; its type is reset for each
     * field.
     */
    private Value valueBuffer = new Value();

    protected final static String OUTPUT_RECORD_ID = "";
    protected final static String DEFAULT_FIRING_INFO = "";

    /**
     * Constructs and initializes a trigger node
     * 
     * 
     * @param _spec
     *            - trigger specification
     * @throws RPTElementStructureException
     */
    public RPTConditionTriggerElement( IRPTTriggerElementSpec _spec )
        throws RPTElementStructureException
    {
        super( _spec );
    } // end constructor

    /**
     * @see com.zalrizo.report.RPTAbstractElement#applySpec(com.zalrizo.report.IRPTElementSpec)
     */
    protected void applySpec( IRPTElementSpec _spec )
    {
        // Only the iterator is created here; spec data is read later through getTriggerSpec.
        entityIterator_ = createEntityIterator();
    } // end applySpec

    protected RPTRecordContext getRecordContext()
    {
        // lazy record context initialization for derived classes to be able to
        // change standard output from
        if ( recordContext_ == null )
            recordContext_ = createRecordContext();

        return recordContext_;
    } // end getRecordContext

    public Object getId()
    {
        // The id lives on the spec, so changing the spec's trigger id changes this value.
        return getTriggerSpec().getTriggerId();
    } // end getId

    public IRPTRecord getLastSatisfiedRecord()
    {
        return lastSatisfiedRecord_;
    } // end getLastSatisfiedRecord

    protected synchronized void processSingleEvent( RPTEvent _event )
    {
        // An event that is not appropriate but is a status event refreshes the record context; any
        // other event is ignored.
        if ( isAppropriateEvent( _event ) )
        {
            entityIterator_.initialize( _event, getTriggerSpec() );
            while ( entityIterator_.hasNext() )
            {
                IRPTTriggerEntity entity = (IRPTTriggerEntity)entityIterator_.next();

                // Null entities from the iterator are skipped.
                if ( entity != null )
                {
                    if ( considerEntity( entity ) )
                    {
                        // Set before firing, so it is already updated when the event goes out.
                        lastSatisfiedRecord_ = entity.getSourceRecord();
                        fireRPTEvent( generateTriggerEvent( entity ) );
                    }
                    // Checked separately from considerEntity, so one removed entity can produce
                    // both a trigger event and a removal event, depending on considerEntity.
                    if ( entityRemoveNotify && entity.isRemoved() )
                    {
                        // fire entity removal event
                        fireRPTEvent( new RPTTriggerEntityRemovedEvent( this, getId(), entity.getSourceRecord() ) );
                    } 
                }
            } // end while
        }
        else
        if ( _event instanceof RPTElementStatusEvent )
        {
            onRecordContextChanged();
        }
    } // end processSingleEvent

    /**
     * Override if need to update a record context in trigger output if it was
     * changed in trigger parent element.
     */
    protected void onRecordContextChanged()
    {
    }
    
    public void setEntityRemoveNotify( boolean entityRemoveNotify )
    {
        this.entityRemoveNotify = entityRemoveNotify;
    }

    protected long getTimeFired()
    {
        // Wall-clock milliseconds; subclasses can override this to supply another clock.
        return System.currentTimeMillis();
    }

    protected String createTriggerDescription( IRPTTriggerEntity _entity )
    {
        // Formats the trigger output template against the entity's own field values.
        return formatter_.format( getTriggerSpec().getTriggerOutputTemplate(),
            _entity, getTriggerSpec().getFieldsMetaData() );
    } // end createTriggerDescription

    /**
     * Creates default output record context based on output fields ids list and
     * metadata fields list
     * 
     * @return default record context
     */
    protected RPTRecordContext createRecordContext()
    {
        // Each output field id is mapped to its metadata type in the same order; for example ids
        // {"price","name"} give a two-element type array. checkStructure on the spec tests that
        // every id exists in the metadata.
        Object[] outputFields = getTriggerSpec().getOutputFieldIds();
        IFieldsMetaData metaData = getTriggerSpec().getFieldsMetaData();

        int[] outputFieldTypes = new int[outputFields.length];

        for ( int i = 0; i < outputFieldTypes.length; i++ )
            outputFieldTypes[i] = metaData.getFieldMetaDataById( outputFields[i] ).getType();

        return new RPTRecordContext( outputFields, outputFieldTypes );
    } // end createRecordContext

    protected IRPTRecord createOutputRecord( IRPTTriggerEntity _entity )
    {
        RPTDefaultRecord record = null;
        // With zero fields no record is created and null is returned.
        int numberOfFields = getRecordContext().getFieldCount();
        if ( numberOfFields > 0 )
        {
            record = new RPTDefaultRecord( OUTPUT_RECORD_ID, getRecordContext() );

            for ( int i = 0; i < numberOfFields; i++ )
            {
                // The buffer type is set from the context before the entity fills it; numeric
                // fields are then stored through doubleValue and all others through stringValue.
                valueBuffer.setType( getRecordContext().getFieldTypeAt( i ) );
                _entity.fillValue( getRecordContext().getFieldIdentifierAt( i ), valueBuffer );

                if ( getRecordContext().isFieldNumericAt( i ) )
                    record.setNumericFieldValueAt( valueBuffer.doubleValue(), i );
                else
                    record.setStringFieldValueAt( valueBuffer.stringValue(), i );
            } // end for
        } // end if

        return record;
    } // end createOutputRecord

    protected String createFiringInfo( IRPTTriggerEntity _entity )
    {
        // Stays the default when text generation is disabled on the spec.
        String firingInfo = DEFAULT_FIRING_INFO;
        if ( getTriggerSpec().isTextGenerationEnabled() )
        {
            infoValueFiller_.initialize( _entity );
            String template = getTriggerSpec().getFiringInfoOutputTemplate();
    
            // A null or blank template falls back to createDefaultFiringInfo, which subclasses can
            // override.
            if ( template != null && template.trim().length() > 0 )
            {
                firingInfo = formatter_.format( template, infoValueFiller_, getTriggerSpec()
                    .getFieldsMetaData() );
            } // end if
            else
            {
                firingInfo = createDefaultFiringInfo( infoValueFiller_ );
            } // end else
        }

        return firingInfo;
    } // end createFiringInfo

    /**
     * Hook for subclasses; the base version returns the default info.
     */
    protected String createDefaultFiringInfo( EventInfoValueFiller _valueFiller )
    {
        return DEFAULT_FIRING_INFO;
    } // end createDefaultFiringInfo

    protected abstract boolean isAppropriateEvent( RPTEvent _event );

    protected abstract RPTAbstractTriggerEntityIterator createEntityIterator();

    /**
     * Returns true when the entity should fire a trigger event.
     */
    protected abstract boolean considerEntity( IRPTTriggerEntity entity );

    protected abstract RPTBaseTriggerEvent generateTriggerEvent( IRPTTriggerEntity _entity );

    /**
     * The element must be built with an RPTConditionTriggerElementSpec, otherwise this cast throws
     * ClassCastException.
     */
    private RPTConditionTriggerElementSpec getTriggerSpec()
    {
        return (RPTConditionTriggerElementSpec)spec_;
    } // end getTriggerSpec

    /**
     * Adapter that passes field lookups to the current entity; until initialize is given an
     * entity, fillValue returns false.
     */
    public static class EventInfoValueFiller
        implements IValueFiller
    {
        private IRPTTriggerEntity entity;

        protected EventInfoValueFiller()
        {

        } // end constructor

        public void initialize( IRPTTriggerEntity _entity )
        {
            entity = _entity;
        } // end initialize

        public boolean fillValue( Object _fieldId, Value _v )
        {
            if ( entity == null )
                return false;

            return entity.fillValue( _fieldId, _v );
        } // end fillValue

        public IRPTTriggerEntity getEntity()
        {
            return entity;
        } // end getEntity
    } // end EventInfoValueFiller

    @Override
    protected IRPTEventContext createEventContext() {
        throw new UnsupportedOperationException("Not yet implemneted");
    }
}
