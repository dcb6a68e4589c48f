/*
 * An event fired by the timer trigger, carrying the source element, trigger id, description and
 * firing time in milliseconds.
 */
package com.zalrizo.report.trigger.timer;

import com.zalrizo.report.trigger.RPTBaseTriggerEvent;

public class RPTTimerTriggerEvent extends RPTBaseTriggerEvent {
	public RPTTimerTriggerEvent() {
	}

	public RPTTimerTriggerEvent(Object source, Object id, String descr, long time) {
		super(source, id, descr, time);
	}
}
