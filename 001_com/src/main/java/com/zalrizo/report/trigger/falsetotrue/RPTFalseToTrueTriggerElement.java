/*
 * Entity trigger that fires when its condition becomes true for an entity that was false before.
 * Each entity keeps an EntityValue holding its last evaluation result and its last generated
 * event. processEntity compares the new result with the stored one and then stores the new one.
 * generateTriggerEvent builds the event and records it on that same EntityValue.
 */
package com.zalrizo.report.trigger.falsetotrue;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTBaseTriggerEvent;
import com.zalrizo.report.trigger.RPTEntityTriggerElement;
import com.zalrizo.report.trigger.RPTEntityTriggerEvent;

import java.util.Collection;

public abstract class RPTFalseToTrueTriggerElement extends RPTEntityTriggerElement {
	
    public RPTFalseToTrueTriggerElement(IRPTTriggerElementSpec spec) throws RPTElementStructureException {
        super(spec);
    }
    
	protected abstract boolean evaluate(IRPTTriggerEntity entity);

    protected boolean processEntity(IRPTTriggerEntity entity, IEntityValue entValue, boolean checkMatchingCondition) {
        boolean evaluate = evaluate(entity);
		// Stored false and now true fires; stored true and still true fires only when
		// checkMatchingCondition is set; a false evaluation never fires.
		boolean result = evaluate && (checkMatchingCondition || ! ((EntityValue)entValue).getValue());
		((EntityValue)entValue).setValue(evaluate);
		return result;
    }
    
    protected RPTBaseTriggerEvent generateTriggerEvent(IRPTTriggerEntity entity){
    	EntityValue entityValue = (EntityValue) getEntityValue(entity);
    	RPTEntityTriggerEvent event = new RPTEntityTriggerEvent(this, getId(), createTriggerDescription(entity),
        		createMatchedEntityKeyDescription(entity), 
        		createFiringInfo(entity),
        		createOutputRecord(entity),
        		entity.getActionType(),
        		getTimeFired());

        	entityValue.setEvent(event);
    	return event;
    }
    
    protected IEntityValue createEntityValue() {
        return new EntityValue();
    }

          
    /**
     * Resets the status of all entities that managed by the trigger element to what is specified by value
     */
    public void resetAll(boolean value){
    	// After resetAll(false), the next true evaluation fires for each entity; the cast needs
    	// every stored value to be an EntityValue.
    	for(EntityValue entValue : (Collection<EntityValue>)entities_.values()){
    		entValue.setValue(value);
    	}
    }
	
	protected static class EntityValue implements IEntityValue{
		private RPTEntityTriggerEvent event;
		/**
		 * Starts false, so the first true evaluation for a new entity fires.
		 */
		private boolean value = false;
		
		public void setValue(boolean value){
			this.value = value;
		}
		
		public void setEvent(RPTEntityTriggerEvent event){
			this.event = event;
		}
		
		public RPTEntityTriggerEvent getEvent() {
			return event;
		}

		public boolean getValue(){
			return value;
		}
		
		public String toString(){
			return "[value=" + value + "]";
		}
	}	
}
