/*
 * Trigger event that carries the record of a removed entity, together with the source and trigger
 * id held by the base event.
 */
package com.zalrizo.report.trigger.util;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.trigger.RPTBaseTriggerEvent;

public class RPTTriggerEntityRemovedEvent extends RPTBaseTriggerEvent {

	IRPTRecord entityRecord_;
	
	/**
	 * The no-argument constructor leaves the entity record null.
	 */
	public RPTTriggerEntityRemovedEvent() {
		super();
	}

	public RPTTriggerEntityRemovedEvent(Object triggerSource, Object triggerId, IRPTRecord entityRecord) {
		super(triggerSource, triggerId, null, -1L);
		entityRecord_ = entityRecord;
	}

	public IRPTRecord getEntityRecord() {
		return entityRecord_;
	}

}
