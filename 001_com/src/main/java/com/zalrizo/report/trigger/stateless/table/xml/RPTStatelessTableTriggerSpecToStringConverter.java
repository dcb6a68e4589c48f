/*
 * Converts stateless table trigger specs to and from XML text. Writing starts from the shared
 * trigger base, adds the common condition-trigger attributes, then stores the expression in the
 * condition attribute. Reading takes the same common values back through the shared utilities and
 * rebuilds the spec from them. Apart from the condition attribute, the XML layout is handled by
 * those utilities.
 */
package com.zalrizo.report.trigger.stateless.table.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.stateless.table.RPTStatelessTableTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

public class RPTStatelessTableTriggerSpecToStringConverter implements IRPTElementSpecToStringConverter
{
	private static final String CONDITION_ATTRIBUTE_NAME = "condition";
	
	public Class getElementSpecClass ()
	{
		return RPTStatelessTableTriggerElementSpec.class;
	}
	
	public IRPTElementSpec createDefaultSpec ()
	{
		// The default spec uses empty strings for the id, expression and templates, no metadata
		// id, and empty field and action arrays.
		return new RPTStatelessTableTriggerElementSpec ("", "", "", "", null, new String [0], new int [0]);
	}
	
	public String convertRPTElementSpecToString (IRPTElementSpec spec) throws RPTCannotConvertSpecException
	{
		if (spec instanceof RPTStatelessTableTriggerElementSpec)
		{
			RPTStatelessTableTriggerElementSpec triggerSpec = (RPTStatelessTableTriggerElementSpec)spec;
			XMLData triggerData = RPTXmlTriggerSpecConversionUtilities.createTriggerSpecBase (getElementSpecClass (), triggerSpec.getTriggerId ());
			RPTXmlTriggerSpecConversionUtilities.addConditionTriggerAttributes (triggerData, triggerSpec);
			triggerData.setAttributeValue (CONDITION_ATTRIBUTE_NAME, triggerSpec.getExpression ());
			
			return triggerData.stringValue (true, false);
		}

		// Any other spec class is rejected with an error naming the expected class and the actual
		// one.
		throw new RPTCannotConvertSpecException (new RPTBadClassException (RPTStatelessTableTriggerElementSpec.class.getName (), spec.getClass ().getName ()));
	}
	
	public IRPTElementSpec convertStringToRPTElementSpec (String specString) throws RPTCannotConvertSpecException
	{
		XMLData data = RPTXmlTriggerSpecConversionUtilities.createXMLTriggerSpec (specString);
		String metaDataName = RPTXmlTriggerSpecConversionUtilities.getMetaDataName (data);
		String triggerOutputTemplate = RPTXmlTriggerSpecConversionUtilities.getTriggerTemplate (data);
		String firingInfoOutputTemplate = RPTXmlTriggerSpecConversionUtilities.getFiringTemplate (data);
		int[] acceptedSourceActions = RPTXmlTriggerSpecConversionUtilities.getAcceptedSourceActions (data);
		Object[] outputFieldIds = RPTXmlTriggerSpecConversionUtilities.getOutputFields (data);
		
		// A missing condition attribute gives an empty expression, and a missing compile attribute
		// turns compile on.
		String condition = data.getAttributeStringValue (CONDITION_ATTRIBUTE_NAME, "");
		boolean compile = data.getAttributeBooleanValue ("compile", true);
		
		// The trigger id is not read back, so the rebuilt spec has a null id, and the metadata
		// name is used as the metadata id.
		RPTStatelessTableTriggerElementSpec spec = new RPTStatelessTableTriggerElementSpec (null, condition, triggerOutputTemplate, 
				firingInfoOutputTemplate, metaDataName, outputFieldIds, acceptedSourceActions);
		
		spec.setCompile (compile);
		
		return spec;
	}
}
