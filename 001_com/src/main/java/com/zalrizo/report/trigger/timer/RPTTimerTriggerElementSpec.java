/*
 * Configures a timer trigger: an id, a description and a firing period in milliseconds. The no-arg
 * constructor generates ids from a static counter and uses the default period. Trigger events are
 * declared as outgoing events on top of the parent's classes. equals compares all three fields,
 * and clone copies them into a new spec.
 */
package com.zalrizo.report.trigger.timer;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.trigger.IRPTTriggerElementSpec;
import com.zalrizo.report.trigger.RPTBaseTriggerEvent;

import java.util.ArrayList;

public class RPTTimerTriggerElementSpec extends RPTAbstractElementSpec implements IRPTTriggerElementSpec {
	final static long serialVersionUID = -7732138527863943668L;
	protected static String DEFAULT_TRIGGER_ID_BASE = "Trigger";
	/**
	 * Static and shared by all specs; it is incremented once for each no-arg construction.
	 */
	protected static long triggerNumber_ = 0;
	/**
	 * Public and not final, so a change applies to every spec made afterwards by the no-arg
	 * constructor.
	 */
	public static long DEFAULT_FIRING_PERIOD = 1000; // In milliseconds
	protected Object triggerId_;
	protected String triggerDescription_;
	protected long firingPeriodInMilliseconds_; // Millisecs;

	public RPTTimerTriggerElementSpec() {
		// The counter is pre-incremented, so the first spec made this way gets "Trigger1", the
		// next "Trigger2", and so on, each with an empty description.
		this(DEFAULT_TRIGGER_ID_BASE + (++triggerNumber_), "", DEFAULT_FIRING_PERIOD);    }

	protected void addOutgoingEventClasses(ArrayList list, IRPTStateQuery query) {
		super.addOutgoingEventClasses(list, query);
		// Appended after the parent's event classes, so listeners can expect base trigger events
		// from this element.
		list.add(RPTBaseTriggerEvent.class);
	}

	public RPTTimerTriggerElementSpec(Object tiggerId, String triggerDescription, long firingPeriodInMilliseconds) {
		triggerId_ = tiggerId;
		triggerDescription_ = triggerDescription;
		firingPeriodInMilliseconds_ = firingPeriodInMilliseconds;
	}


	public void setTriggerId(Object triggerId) {
		this.triggerId_ = triggerId;
	}

	public Object getTriggerId() {
		return triggerId_;
	}

	public String getTriggerDescription() {
		return triggerDescription_;
	}

	public long getFiringPeriodInMilliseconds() {
		return firingPeriodInMilliseconds_;
	}

	public Object clone() {
		return new RPTTimerTriggerElementSpec(triggerId_,
											  triggerDescription_,
											  firingPeriodInMilliseconds_);
	}

	public void checkStructure() throws RPTElementStructureException {
	}

	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof RPTTimerTriggerElementSpec)) return false;

		final RPTTimerTriggerElementSpec triggerSpec = (RPTTimerTriggerElementSpec) other;

		// Two null ids count as equal, and so do two null descriptions.
		if (triggerId_ == null
		        ? triggerSpec.getTriggerId() != null
		        : !triggerId_.equals(triggerSpec.getTriggerId())) {
			return false;
		}

		if (triggerDescription_ == null
		        ? triggerSpec.getTriggerDescription() != null
		        : !triggerDescription_.equals(triggerSpec.getTriggerDescription())) {
			return false;
		}

		if (firingPeriodInMilliseconds_ != triggerSpec.getFiringPeriodInMilliseconds()) {
			return false;
		}

		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Returns the same fixed text for every spec, whatever its fields hold.
		sb.append("Timer Trigger Specification");
		return sb.toString();
	}

	public String getShortDescription() {
		// Gives the bare number with no unit, for example "period is 1000".
		return "period is " + firingPeriodInMilliseconds_;
	}

}
