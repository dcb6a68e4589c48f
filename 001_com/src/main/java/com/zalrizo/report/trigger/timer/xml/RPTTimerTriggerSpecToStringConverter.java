/*
 * Converts timer trigger specs to and from an XML string. Writing builds a base trigger element
 * through the shared trigger conversion utilities, then adds the description and the firing period
 * in milliseconds as attributes. Reading parses the string with the same utilities and rebuilds a
 * spec from those two attributes. Both directions use the same attribute name constants, so
 * renaming one changes the format on both sides.
 */
package com.zalrizo.report.trigger.timer.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.timer.RPTTimerTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

public class RPTTimerTriggerSpecToStringConverter implements IRPTElementSpecToStringConverter {

	private static final String TRIGGER_DESCRIPTION_ATTRIBUTE = "triggerDescription";

	private static final String FIRING_PERIOD_ATTRIBUTE = "firingPeriod";
	
	/**
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
	 */
	public Class getElementSpecClass() {
		return RPTTimerTriggerElementSpec.class;
	}

	/**
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
	 */
	public IRPTElementSpec createDefaultSpec() {
		return new RPTTimerTriggerElementSpec();
	}

	/**
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertRPTElementSpecToString(com.zalrizo.report.IRPTElementSpec)
	 */
	public String convertRPTElementSpecToString(IRPTElementSpec spec) throws RPTCannotConvertSpecException {
		// Any other spec type is rejected, with a bad-class cause that names the expected and the
		// actual class.
		if (!(spec instanceof RPTTimerTriggerElementSpec))
			throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTTimerTriggerElementSpec.class.getName(), spec.getClass().getName()));
		RPTTimerTriggerElementSpec timerSpec = (RPTTimerTriggerElementSpec)spec; 
		XMLData data = RPTXmlTriggerSpecConversionUtilities.createTriggerSpecBase(getElementSpecClass(), timerSpec.getTriggerId());
		data.setAttributeValue(TRIGGER_DESCRIPTION_ATTRIBUTE, timerSpec.getTriggerDescription());
		// The period is written as decimal text: 5000 ms becomes "5000", which the reader parses
		// back into the long 5000.
		data.setAttributeValue(FIRING_PERIOD_ATTRIBUTE, String.valueOf(timerSpec.getFiringPeriodInMilliseconds()));
		return data.stringValue(true, false);
	}

	/**
	 * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertStringToRPTElementSpec(java.lang.String)
	 */
	public IRPTElementSpec convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException {
		// Parsing goes through the same utilities class that built the base element on write.
		XMLData data = RPTXmlTriggerSpecConversionUtilities.createXMLTriggerSpec(specString);
		String attributeStringValue = data.getAttributeStringValue(TRIGGER_DESCRIPTION_ATTRIBUTE, "");
		long attributeLongValue = data.getAttributeLongValue(FIRING_PERIOD_ATTRIBUTE, 0L);
		// The trigger id written on the other side is not read back, so the rebuilt spec gets null
		// as its id. A missing description or period attribute falls back to a default instead of
		// failing; for the period the default is 0.
		return new RPTTimerTriggerElementSpec(null, attributeStringValue, attributeLongValue);
	}

}
