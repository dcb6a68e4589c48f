/*
 * Converts table delta trigger specs to and from an XML string. Writing starts from a base element
 * that carries the spec class and trigger id, then adds the shared condition attributes through
 * the utility class. It then stores the delta settings as named attributes. Reading pulls the
 * shared parts back through the same utility class and the delta settings by the same attribute
 * names, with defaults for any that are absent. The name constants keep both directions in step.
 */
package com.zalrizo.report.trigger.delta.table.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.delta.RPTDeltaTriggerElementSpec;
import com.zalrizo.report.trigger.delta.table.RPTDeltaTableTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

public class RPTDeltaTableTriggerSpecToStringConverter implements
		IRPTElementSpecToStringConverter {
	
	private static final String MATCHING_CONDITION = "matchingCondition";

	private static final String DELTA_FIELD = "deltaField";

	private static final String SIMPLE_MODE = "simpleMode";

	private static final String DELTA_OPERATION = "deltaOperation";

	private static final String DELTA_VALUE = "deltaValue";

	private static final String DELTA_ABSOLUTE = "deltaAbsolute";

	private static final String CALCULATE_DELTA_MODE = "calculateDeltaMode";

	private static final String FILTER_EXPRESSION = "filterExpression";

	public Class getElementSpecClass() {
		return RPTDeltaTableTriggerElementSpec.class;
	}

	/**
	 * Default spec: empty expressions and templates, the spec's default operation and zero delta.
	 * Absolute delta is on, mode is 0, there is no metadata id, no output fields or source
	 * actions, and simple mode is off.
	 */
	public IRPTElementSpec createDefaultSpec() {
		return new RPTDeltaTableTriggerElementSpec("", "", "", "", "", "",
				"", RPTDeltaTableTriggerElementSpec.DEFAULT_OPERATION, 0, true, 0,
				null, new String[0], new int[0], false);
	}

	public String convertRPTElementSpecToString(IRPTElementSpec spec)
			throws RPTCannotConvertSpecException {
		// Anything that is not a table delta spec is refused with a bad-class cause naming the
		// expected and actual class names. A null spec fails instanceof and then throws
		// NullPointerException at spec.getClass().
		if (!(spec instanceof RPTDeltaTableTriggerElementSpec)) {
			throw new RPTCannotConvertSpecException(new RPTBadClassException(
					RPTDeltaTableTriggerElementSpec.class.getName(), spec
							.getClass().getName()));
		}
		RPTDeltaTableTriggerElementSpec deltaTriggerSpec = (RPTDeltaTableTriggerElementSpec) spec;
		XMLData triggerSpecData = RPTXmlTriggerSpecConversionUtilities
				.createTriggerSpecBase(getElementSpecClass(), deltaTriggerSpec
						.getTriggerId());
		RPTXmlTriggerSpecConversionUtilities.addConditionTriggerAttributes(
				triggerSpecData, deltaTriggerSpec);
		triggerSpecData.setAttributeValue(MATCHING_CONDITION,
				deltaTriggerSpec.getMatchedExpression());
		// The delta field name is stored through toString, so it must be non-null; reading returns
		// it as a String.
		triggerSpecData.setAttributeValue(DELTA_FIELD, deltaTriggerSpec
				.getDeltaFieldName().toString());
		// The operation is stored by its numeric code, which is the form the reader tries first.
		triggerSpecData.setAttributeValue(DELTA_OPERATION, deltaTriggerSpec
				.getDeltaOperation().getCode());
		triggerSpecData.setAttributeValue(DELTA_VALUE, String.valueOf(deltaTriggerSpec
				.getDeltaValue()));
		triggerSpecData.setAttributeValue(DELTA_ABSOLUTE, deltaTriggerSpec
				.isDeltaAbsolute());
		triggerSpecData.setAttributeValue(CALCULATE_DELTA_MODE,
				deltaTriggerSpec.getDeltaCalculationMode());
		
		triggerSpecData.setAttributeValue(SIMPLE_MODE, deltaTriggerSpec.isSimpleMode());
		
		String filterExpression = deltaTriggerSpec.getFilterExpression();
		// A null or blank filter, such as "   ", is left out, so reading it back yields the empty
		// default.
		if (filterExpression != null && filterExpression.trim().length() > 0) { 
			triggerSpecData.setAttributeValue(FILTER_EXPRESSION,
					filterExpression);
		}
		
		return triggerSpecData.stringValue(true, false);
	}

	public IRPTElementSpec convertStringToRPTElementSpec(String specString)
			throws RPTCannotConvertSpecException {
		XMLData triggerSpecData = RPTXmlTriggerSpecConversionUtilities
				.createXMLTriggerSpec(specString);
		String metaDataId = RPTXmlTriggerSpecConversionUtilities.getMetaDataName(triggerSpecData);
		String triggerTemplate = RPTXmlTriggerSpecConversionUtilities.getTriggerTemplate(triggerSpecData);
		String firingTemplate = RPTXmlTriggerSpecConversionUtilities.getFiringTemplate(triggerSpecData);
		String matchingTemplate = RPTXmlTriggerSpecConversionUtilities.getMatchingTemplate(triggerSpecData);
		Object [] outputFields = RPTXmlTriggerSpecConversionUtilities.getOutputFields(triggerSpecData);
		int [] acceptedSourceActions = RPTXmlTriggerSpecConversionUtilities.getAcceptedSourceActions(triggerSpecData);
		String matchingExpression = triggerSpecData.getAttributeStringValue(MATCHING_CONDITION, "");
		String deltaField = triggerSpecData.getAttributeStringValue(DELTA_FIELD, "");
		String filterExpression = triggerSpecData.getAttributeStringValue(FILTER_EXPRESSION, "");
		String deltaOperationStr = triggerSpecData.getAttributeStringValue(DELTA_OPERATION, "");
		RPTDeltaTriggerElementSpec.DeltaOperation deltaOperation;
		try {
			// Integer text goes through valueOfCode, so "2" gives valueOfCode(2). Text that is not
			// an integer goes to valueOfPresentation instead. This includes the empty default used
			// for a missing attribute.
			deltaOperation = RPTDeltaTriggerElementSpec.DeltaOperation.valueOfCode(Integer.parseInt(deltaOperationStr));
		} catch (NumberFormatException e) {
			deltaOperation = RPTDeltaTriggerElementSpec.DeltaOperation.valueOfPresentation(deltaOperationStr);
		} 
		double deltaValue = triggerSpecData.getAttributeDoubleValue(DELTA_VALUE, 0.0);
		int calculateDeltaMode = triggerSpecData.getAttributeIntegerValue(CALCULATE_DELTA_MODE, 0);
		// A missing deltaAbsolute attribute reads as false, unlike the true used by
		// createDefaultSpec.
		boolean deltaAbsolute = triggerSpecData.getAttributeBooleanValue(DELTA_ABSOLUTE, false);
		boolean simpleMode = triggerSpecData.getAttributeBooleanValue(SIMPLE_MODE, false);
		// The compile flag is not a constructor argument, so it is applied with setCompile after
		// construction; it defaults to true.
		boolean shouldCompile = triggerSpecData.getAttributeBooleanValue("compile", true);
		
		// The trigger id is passed as null, because this method does not read back the id written
		// by createTriggerSpecBase.
		RPTDeltaTableTriggerElementSpec result = new RPTDeltaTableTriggerElementSpec(
				null, matchingExpression, filterExpression, triggerTemplate, matchingTemplate, 
				firingTemplate, deltaField,  deltaOperation, deltaValue, deltaAbsolute,
				calculateDeltaMode, metaDataId, outputFields, acceptedSourceActions, 
				simpleMode);
		
		result.setCompile(shouldCompile);
		
		return result;
	}

}
