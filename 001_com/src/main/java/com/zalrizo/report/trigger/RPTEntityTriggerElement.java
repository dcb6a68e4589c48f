/*
 * Condition trigger that keeps per-entity state between events in a map keyed by the entity
 * object, so later occurrences of one entity reuse its stored value. considerEntity drops the
 * state of removed entities and creates state for new ones. It fires only when the subclass's
 * processEntity agrees and RPTTriggerUtilities allows firing for that entity. The stored values
 * supply the events replayed for a full-state query, and clearState empties the map.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.util.RPTUtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class RPTEntityTriggerElement
    extends RPTConditionTriggerElement
{
    /**
     * Keyed by entity, so lookups depend on how the entity classes define equals and hashCode.
     */
    protected HashMap entities_ = new HashMap();

    public RPTEntityTriggerElement( IRPTTriggerElementSpec _spec )
        throws RPTElementStructureException
    {
        super( _spec );
    } // end constructor

    protected IEntityValue getEntityValue( IRPTTriggerEntity _entity )
    {
        return (IEntityValue)entities_.get( _entity );
    } // end getEntityValue

    protected void putEntityValue( IRPTTriggerEntity _entity, IEntityValue _v )
    {
        entities_.put( _entity, _v );
    } // end putEntityValue

    protected void removeEntity(IRPTTriggerEntity _entity)
    {
        entities_.remove( _entity );
    } // end removeEntity
    
    protected boolean considerEntity( IRPTTriggerEntity _entity )
    {
        boolean result = false;

        // Entities rejected by isEntityAccepted leave the map untouched and never fire.
        if ( isEntityAccepted( _entity ) )
        {
        	// A removed entity only loses its state and never fires from here.
        	if (_entity.isRemoved()) {
        		removeEntity(_entity);
        	} else {  
	            IEntityValue value = getEntityValue( _entity );
	
	            boolean newEntity = ( value == null );
	            // A missing value marks a new entity; the value is stored before processEntity
	            // runs, and processEntity receives newEntity as true.
	            if ( newEntity )
	            {
	                value = createEntityValue();
	                putEntityValue( _entity, value );
	            } // end if
	
	            // Because && short-circuits, canFireEventForEntity is evaluated only when
	            // processEntity returns true.
	            result = processEntity( _entity, value, newEntity )
	                && RPTTriggerUtilities.canFireEventForEntity( _entity, getTriggerSpec() );
        	} 
        }

        return result;
    } // end considerEntity

    protected abstract boolean isEntityAccepted( IRPTTriggerEntity _entity );
    
    protected abstract boolean processEntity( IRPTTriggerEntity _entity, IEntityValue _value,
        boolean _new );

    protected abstract IEntityValue createEntityValue();

    /**
     * @see com.zalrizo.report.RPTAbstractElement#createFullStateEventFlow(com.zalrizo.report.RPTCompleteStateQuery)
     */
    protected RPTStateEvent[] createFullStateEventFlow( RPTCompleteStateQuery _stateQuery )
    {
        // Works on a snapshot of the values; entries whose value has no event are skipped.
        Object[] entityValues = entities_.values().toArray();
        ArrayList stateEvents = new ArrayList( entityValues.length );

        for ( int i = 0; i < entityValues.length; i++ )
        {
            RPTEntityTriggerEvent event = ( (IEntityValue)entityValues[i] ).getEvent();

            if ( event != null )
                stateEvents.add( event );
        } // end for

        return RPTUtilityFunctions.convertEventsToStateEvents( this, _stateQuery, stateEvents, false );
    } // end createFullStateEventFlow

    /**
     * @see com.zalrizo.report.RPTAbstractElement#clearState()
     */
    protected void clearState()
    {
        entities_.clear();
    } // end clearState

    /**
     * Per-entity state; getEvent returns the event to replay for full state, or null to leave the
     * entity out.
     */
    public interface IEntityValue
    {
        public RPTEntityTriggerEvent getEvent();
    } // end IEntityValue
    
    /**
     * Computes string presentation of the provided entity using trigger specific configuration
     * @param _entity is entity to describe
     * @return the computed expression if specified by trigger definition, or null otherwise
     */
    public String createMatchedEntityKeyDescription( IRPTTriggerEntity _entity )
    {
        // Reuses the shared info filler, so this replaces the entity it currently holds.
        infoValueFiller_.initialize( _entity );
        String firingInfo = null;
        String expression = getTriggerSpec().getMatchedEntityOutputTemplate();
        // A null or empty template gives null rather than an empty string.
        if ( expression != null && !expression.isEmpty() )
        {
        firingInfo = formatter_.format( getTriggerSpec().getMatchedEntityOutputTemplate(), infoValueFiller_,
            getTriggerSpec().getFieldsMetaData() );
        }
        return firingInfo;
    } // end createMatchedEntityKeyDescription
    
     
    /**
     * The parent's getTriggerSpec is private, so spec_ is cast again here; it must be an
     * RPTEntityTriggerElementSpec.
     */
    private RPTEntityTriggerElementSpec getTriggerSpec()
    {
        return (RPTEntityTriggerElementSpec)spec_;
    } // end getTriggerSpec

}
