/*
 * Converts tree trigger specs to an XML string and back, mirroring the table converter with one
 * addition: the level identifier. Writing builds the base element and common condition attributes
 * through RPTXmlTriggerSpecConversionUtilities, stores the two condition expressions, then records
 * the level through setActualLevelId. Reading parses the string, gathers the metadata name,
 * templates, output fields and accepted source actions, both conditions, the level via
 * getActualLevelId and the compile flag, and builds a new spec from them.
 */
package com.zalrizo.report.trigger.falsetotrue.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.falsetotrue.tree.RPTFalseToTrueTreeTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

public class RPTFalseToTrueTreeTriggerSpecToStringConverter implements IRPTElementSpecToStringConverter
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
        return RPTFalseToTrueTreeTriggerElementSpec.class;
    }

    /**
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
     */
    public IRPTElementSpec createDefaultSpec()
    {
        // The level identifier defaults to an empty string while the metadata id is null, so the
        // default spec still has a non-null level.
        return new RPTFalseToTrueTreeTriggerElementSpec(
            "", "", "", "", "", "", null, new String [0], new int[0], "");
    }

    /**
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertRPTElementSpecToString(com.zalrizo.report.IRPTElementSpec)
     */
    public String convertRPTElementSpecToString(IRPTElementSpec spec)
        throws RPTCannotConvertSpecException
    {
        // A null spec fails this test, and spec.getClass() then throws NullPointerException
        // instead of the conversion exception.
        if (!(spec instanceof RPTFalseToTrueTreeTriggerElementSpec))
            throw new RPTCannotConvertSpecException(
                new RPTBadClassException(
                        RPTFalseToTrueTreeTriggerElementSpec.class.getName(), 
                        spec.getClass().getName()));
        
        RPTFalseToTrueTreeTriggerElementSpec triggerSpec = 
            (RPTFalseToTrueTreeTriggerElementSpec)spec;
        // The base element is created from the spec class and trigger id before the shared
        // condition attributes are added.
        XMLData xmlData = RPTXmlTriggerSpecConversionUtilities.createTriggerSpecBase(
                getElementSpecClass(), triggerSpec.getTriggerId());
        RPTXmlTriggerSpecConversionUtilities.addConditionTriggerAttributes(
                xmlData,
                triggerSpec);

        // The matched expression goes under matchingCondition and the evaluate expression under
        // firingCondition. The reader passes them back as matchExpr and execExpr.
        xmlData.setAttributeValue(matchingConditionAttribute, triggerSpec.getMatchedExpression());
        xmlData.setAttributeValue(firingConditionAttribute, triggerSpec.getEvaluateExpression());
        // The level is the only tree-specific value written, and setActualLevelId receives it as
        // an Object.
        RPTXmlTriggerSpecConversionUtilities.setActualLevelId(xmlData, triggerSpec.getLevelIdentifier());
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
        // The firing template is read before the matching template, but the constructor takes
        // trigger, matching, firing in that order.
        String firingTemplate = RPTXmlTriggerSpecConversionUtilities.getFiringTemplate(xmlData);
        String matchingTemplate = RPTXmlTriggerSpecConversionUtilities.getMatchingTemplate(xmlData);
        Object [] outputFieldIds = RPTXmlTriggerSpecConversionUtilities.getOutputFields(xmlData);
        int [] acceptedSourceActions = RPTXmlTriggerSpecConversionUtilities.getAcceptedSourceActions(xmlData);

        // When a condition attribute is missing, the empty string passed as the fallback is used.
        String matchingCondition = xmlData.getAttributeStringValue(matchingConditionAttribute, "");
        String firingCondition = xmlData.getAttributeStringValue(firingConditionAttribute, "");
        // The level comes back as a String and becomes the constructor's final argument.
        String identifier = RPTXmlTriggerSpecConversionUtilities.getActualLevelId(xmlData);
        // The compile flag falls back to true and is set after construction, because the
        // constructor has no parameter for it.
        boolean compile = xmlData.getAttributeBooleanValue("compile", true);
        // The trigger id is passed as null, so the returned spec has none. The metadata name fills
        // the metaDataId slot.
        RPTFalseToTrueTreeTriggerElementSpec spec =  new RPTFalseToTrueTreeTriggerElementSpec(
            null, 
            matchingCondition, 
            firingCondition, 
            triggerTemplate, matchingTemplate, firingTemplate, 
            metaDataName, 
            outputFieldIds, 
            acceptedSourceActions,
            identifier);
        spec.setCompile(compile);
        return spec;
    }


}
