/*
 * Converts table trigger specs to an XML string and back. Writing creates the base element from
 * the spec class and trigger id, adds the common condition attributes through
 * RPTXmlTriggerSpecConversionUtilities, then stores the two condition expressions. Reading parses
 * the string with the same utilities, collects the metadata name, templates, output fields and
 * accepted source actions, reads both conditions and the compile flag, and assembles a new spec.
 * The attribute names are held in shared constants so that both directions use the same keys.
 */
package com.zalrizo.report.trigger.falsetotrue.table.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.falsetotrue.table.RPTFalseToTrueTableTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

public class RPTFalseToTrueTableTriggerSpecToStringConverter implements IRPTElementSpecToStringConverter
{
    /**
     * Both directions use these names. Renaming either one means strings written under the old
     * name load their condition as an empty string.
     */
    private static final String matchingConditionAttribute = "matchingCondition";
    private static final String firingConditionAttribute = "firingCondition";

    /**
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
     */
    public Class getElementSpecClass()
    {
        return RPTFalseToTrueTableTriggerElementSpec.class;
    }

    /**
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
     */
    public IRPTElementSpec createDefaultSpec()
    {
        // Every string is empty, the metadata id is null and both arrays are empty, so the spec
        // has no conditions, templates, output fields or accepted actions.
        return new RPTFalseToTrueTableTriggerElementSpec(
            "", "", "", "", "", "", null, new String [0], new int[0]);
    }

    /**
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertRPTElementSpecToString(com.zalrizo.report.IRPTElementSpec)
     */
    public String convertRPTElementSpecToString(IRPTElementSpec spec)
        throws RPTCannotConvertSpecException
    {
        // A null spec fails this test, and spec.getClass() then throws NullPointerException
        // instead of the conversion exception.
        if (!(spec instanceof RPTFalseToTrueTableTriggerElementSpec))
            throw new RPTCannotConvertSpecException(
                new RPTBadClassException(
                        RPTFalseToTrueTableTriggerElementSpec.class.getName(), 
                        spec.getClass().getName()));
        
        RPTFalseToTrueTableTriggerElementSpec triggerSpec = 
            (RPTFalseToTrueTableTriggerElementSpec)spec;
        // The base element comes from the spec class and trigger id. The shared condition
        // attributes are added next, then the two expressions.
        XMLData xmlData = RPTXmlTriggerSpecConversionUtilities.createTriggerSpecBase(
                getElementSpecClass(), triggerSpec.getTriggerId());
        RPTXmlTriggerSpecConversionUtilities.addConditionTriggerAttributes(
                xmlData,
                triggerSpec);

        // The matched expression goes under matchingCondition and the evaluate expression under
        // firingCondition. The reader feeds these values back into the matchExpr and execExpr
        // constructor slots.
        xmlData.setAttributeValue(matchingConditionAttribute, triggerSpec.getMatchedExpression());
        xmlData.setAttributeValue(firingConditionAttribute, triggerSpec.getEvaluateExpression());
        return xmlData.stringValue(true, false);
    }

    /**
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertStringToRPTElementSpec(java.lang.String)
     */
    public IRPTElementSpec convertStringToRPTElementSpec(String xmlString)
        throws RPTCannotConvertSpecException
    {
        XMLData xmlData =  RPTXmlTriggerSpecConversionUtilities.createXMLTriggerSpec(xmlString);
        
        String metaDataName = RPTXmlTriggerSpecConversionUtilities.getMetaDataName(xmlData);
        String triggerTemplate = RPTXmlTriggerSpecConversionUtilities.getTriggerTemplate(xmlData);
        // The firing template is read before the matching template, but the constructor receives
        // them in its own order: trigger, matching, firing.
        String firingTemplate = RPTXmlTriggerSpecConversionUtilities.getFiringTemplate(xmlData);
        String matchingTemplate = RPTXmlTriggerSpecConversionUtilities.getMatchingTemplate(xmlData);
        Object [] outputFieldIds = RPTXmlTriggerSpecConversionUtilities.getOutputFields(xmlData);
        int [] acceptedSourceActions = RPTXmlTriggerSpecConversionUtilities.getAcceptedSourceActions(xmlData);

        // When a condition attribute is missing, the empty string passed as the fallback is used.
        String matchingCondition = xmlData.getAttributeStringValue(matchingConditionAttribute, "");
        String firingCondition = xmlData.getAttributeStringValue(firingConditionAttribute, "");
        // The compile flag falls back to true when absent. The constructor has no parameter for
        // it, so setCompile applies it after construction.
        boolean compile = xmlData.getAttributeBooleanValue("compile", true);
        // The trigger id is passed as null, so the returned spec carries none. The metadata name
        // read from the XML fills the metaDataId slot.
        RPTFalseToTrueTableTriggerElementSpec spec =  new RPTFalseToTrueTableTriggerElementSpec(
            null, matchingCondition, firingCondition, triggerTemplate, 
            matchingTemplate, firingTemplate, metaDataName, outputFieldIds, 
            acceptedSourceActions);
        spec.setCompile(compile);
        return spec;
    }


}
