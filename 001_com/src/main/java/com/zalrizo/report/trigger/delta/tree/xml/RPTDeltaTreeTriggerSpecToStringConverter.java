/*
 * Converts delta tree trigger specs to and from an XML string. Writing starts from a base element
 * built by the shared trigger conversion utilities from the spec class and trigger id. It then
 * adds the condition attributes, the delta-specific attributes and the level id, and serializes
 * the result. Reading parses the string with the same utilities and pulls the common templates,
 * metadata name, output fields and source actions through them. It then reads each delta
 * attribute, falling back to a default when the attribute is absent. The key constants are shared
 * by both directions, so a value must be written and read under the same key.
 */
package com.zalrizo.report.trigger.delta.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.delta.RPTDeltaTriggerElementSpec;
import com.zalrizo.report.trigger.delta.tree.RPTDeltaTreeTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

/**
 * Converter from and to XML representation of delta trigger specs.
 */
public class RPTDeltaTreeTriggerSpecToStringConverter implements IRPTElementSpecToStringConverter {

    /**
     * Attribute names inside the XML element; renaming one means strings written with the old key
     * no longer yield that value on reading.
     */
    private  static final String matchingConditionKey = "matchingCondition";
    private  static final String deltaFieldKey = "deltaField";
    private  static final String deltaOperationKey = "deltaOperation";
    private  static final String deltaValueKey = "deltaValue";
    private  static final String deltaAbsoluteKey = "deltaAbsolute";
    private  static final String calculateDeltaModeKey = "calculateDeltaMode";
    private  static final String filterExpressionKey = "filterExpression";
    private static final String simpleModeKey = "simpleMode";

   

    public Class getElementSpecClass() {
        return RPTDeltaTreeTriggerElementSpec.class;
    }

    /**
     * Defaults follow the constructor order used when reading: an empty id and empty texts, the
     * default operation, delta 0, absolute true, calculation mode 0, null metadata name, no output
     * fields or source actions, an empty level id and simple mode off.
     */
    public IRPTElementSpec createDefaultSpec() {
        return new RPTDeltaTreeTriggerElementSpec(
        		"", 
        		"",
        		"",
        		"", 
        		"", 
        		"",
        		"",
        		RPTDeltaTreeTriggerElementSpec.DEFAULT_OPERATION, 
        		0d, 
        		true, 
        		0, 
        		null, 
        		new String[] {}, 
        		new int[] {},
        		"",
        		false);
    }

    public String convertRPTElementSpecToString(IRPTElementSpec obj) throws RPTCannotConvertSpecException {
        // Specs of any other class are rejected with an exception that carries the expected and
        // actual class names.
        if (!(obj instanceof RPTDeltaTreeTriggerElementSpec)) {
            throw new RPTCannotConvertSpecException(new RPTBadClassException(
                    RPTDeltaTreeTriggerElementSpec.class.getName(), obj.getClass().getName()));
        }

        RPTDeltaTreeTriggerElementSpec spec = (RPTDeltaTreeTriggerElementSpec) obj;

        // The base element already holds the spec class and trigger id, so only trigger-specific
        // attributes are added below.
        XMLData res = RPTXmlTriggerSpecConversionUtilities.createTriggerSpecBase(getElementSpecClass(), spec.getTriggerId());

        RPTXmlTriggerSpecConversionUtilities.addConditionTriggerAttributes(res,spec);
        
        res.setAttributeValue(matchingConditionKey, spec.getMatchedExpression());

        // toString is called on the delta field name, so that name must not be null here.
        res.setAttributeValue(deltaFieldKey, spec.getDeltaFieldName().toString());

        // The operation is stored by its numeric code; reading accepts either that code or the
        // presentation text.
        res.setAttributeValue(deltaOperationKey, spec.getDeltaOperation().getCode());

        res.setAttributeValue(deltaValueKey, String.valueOf(spec.getDeltaValue()));
        res.setAttributeValue(calculateDeltaModeKey, spec.getDeltaCalculationMode());
        res.setAttributeValue(deltaAbsoluteKey, spec.isDeltaAbsolute());
        res.setAttributeValue(simpleModeKey, spec.isSimpleMode());

        RPTXmlTriggerSpecConversionUtilities.setActualLevelId(res, spec.getLevelIdentifier());
        
        String filterExpression = spec.getFilterExpression();
        // The filter attribute is written only when non-blank, and reading maps its absence back
        // to an empty string.
        if(filterExpression != null && filterExpression.trim().length() > 0) {
        	res.setAttributeValue(filterExpressionKey, filterExpression);
        }

        return res.stringValue(true,false);
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String str) throws RPTCannotConvertSpecException {
        XMLData data = RPTXmlTriggerSpecConversionUtilities.createXMLTriggerSpec(str);

        String metaDataName = RPTXmlTriggerSpecConversionUtilities.getMetaDataName(data);
        String triggerTemplate = RPTXmlTriggerSpecConversionUtilities.getTriggerTemplate(data);
        String firingTemplate = RPTXmlTriggerSpecConversionUtilities.getFiringTemplate(data);
        String matchingTemplate = RPTXmlTriggerSpecConversionUtilities.getMatchingTemplate(data);
        Object[] outputFields = RPTXmlTriggerSpecConversionUtilities.getOutputFields(data);
        int[] acceptedSourceActions = RPTXmlTriggerSpecConversionUtilities.getAcceptedSourceActions(data);

        // Absent text attributes become empty strings, never null.
        String matchingCondition = data.getAttributeStringValue(matchingConditionKey,"");
        String deltaField = data.getAttributeStringValue(deltaFieldKey,"");

        String operationStr = data.getAttributeStringValue(deltaOperationKey,"");
        String filterExpression = data.getAttributeStringValue(filterExpressionKey,"");
        boolean simpleMode = data.getAttributeBooleanValue(simpleModeKey);
        
        
        RPTDeltaTriggerElementSpec.DeltaOperation type; 
        
        // A value such as "2" is looked up as code 2; anything Integer.parseInt rejects, including
        // the empty default, goes to valueOfPresentation instead.
        try{
            type = RPTDeltaTriggerElementSpec.DeltaOperation.valueOfCode(Integer.parseInt(operationStr));
        }catch (NumberFormatException e) {
            type = RPTDeltaTriggerElementSpec.DeltaOperation.valueOfPresentation(operationStr);
        }
        
        double deltaValue = data.getAttributeDoubleValue(deltaValueKey,0d);
        int deltaCalculationMode = data.getAttributeIntegerValue(calculateDeltaModeKey,0);
        String levelId = RPTXmlTriggerSpecConversionUtilities.getActualLevelId(data);
        
        boolean deltaAbsolute = data.getAttributeBooleanValue(deltaAbsoluteKey,false);
        // Read with a literal key rather than a constant; it defaults to true when absent and is
        // applied after construction through setCompile.
        boolean compile = data.getAttributeBooleanValue("compile",true);
        
        // The spec is built with a null id and with arguments in the same order as
        // createDefaultSpec.
        RPTDeltaTreeTriggerElementSpec spec=  new RPTDeltaTreeTriggerElementSpec(null,
        		matchingCondition, 
        		filterExpression,
        		triggerTemplate,
        		matchingTemplate,
        		firingTemplate,
        		deltaField,
        		type,
        		deltaValue,
        		deltaAbsolute,
        		deltaCalculationMode,
        		metaDataName,
        		outputFields,
        		acceptedSourceActions,
        		levelId,
        		simpleMode);
        spec.setCompile(compile);
        
        return spec;
    }
}
