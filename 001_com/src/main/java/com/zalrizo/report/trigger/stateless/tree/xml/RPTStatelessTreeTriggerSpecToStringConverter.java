/*
 * Converts tree trigger specs to and from XML strings. Writing builds a base element carrying the
 * spec class and trigger id, then adds the shared condition-trigger attributes, the condition, the
 * matched condition and the level id. Reading parses the string, pulls each value back out and
 * builds a new spec. Absent condition attributes become empty strings, and an absent compile flag
 * means true.
 */
package com.zalrizo.report.trigger.stateless.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.trigger.stateless.tree.RPTStatelessTreeTriggerElementSpec;
import com.zalrizo.report.trigger.util.xml.RPTXmlTriggerSpecConversionUtilities;
import com.zalrizo.util.xml.XMLData;

public class RPTStatelessTreeTriggerSpecToStringConverter implements IRPTElementSpecToStringConverter {
    private static final String conditionAttribute = "condition";
    private static final String matchedConditionAttribute = "matchedCondition";

    public Class getElementSpecClass() {
        return RPTStatelessTreeTriggerElementSpec.class;
    }

    public IRPTElementSpec createDefaultSpec() {
        // A placeholder spec with empty strings, no metadata id, no output fields and no accepted
        // source actions.
        return new RPTStatelessTreeTriggerElementSpec("", "", "", "",
                null, new String[0], new int[0], "", "");
    }

    public String convertRPTElementSpecToString(IRPTElementSpec spec) throws RPTCannotConvertSpecException {
        // A spec of the wrong type is rejected with RPTCannotConvertSpecException, which wraps an
        // RPTBadClassException naming the expected and the actual class.
        if (!(spec instanceof RPTStatelessTreeTriggerElementSpec)) {
            throw new RPTCannotConvertSpecException(
                    new RPTBadClassException(RPTStatelessTreeTriggerElementSpec.class.getName(),
                            spec.getClass().getName()));
        }

        RPTStatelessTreeTriggerElementSpec attrSpec = (RPTStatelessTreeTriggerElementSpec) spec;

        XMLData data = RPTXmlTriggerSpecConversionUtilities.createTriggerSpecBase(
                getElementSpecClass(), attrSpec.getTriggerId());
        RPTXmlTriggerSpecConversionUtilities.addConditionTriggerAttributes(data, attrSpec);
        // The base expression is stored under "condition" and the matched expression under
        // "matchedCondition", the same names the reader uses.
        data.setAttributeValue(conditionAttribute, attrSpec.getExpression());
        data.setAttributeValue(matchedConditionAttribute, attrSpec.getMatchedExpression());
        RPTXmlTriggerSpecConversionUtilities.setActualLevelId(data, attrSpec.getLevelIdentifier());

        return data.stringValue(true, false);
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String str) throws RPTCannotConvertSpecException {
        XMLData data = RPTXmlTriggerSpecConversionUtilities.createXMLTriggerSpec(str);

        String outputName = RPTXmlTriggerSpecConversionUtilities.getMetaDataName(data);
        String outputDescription = RPTXmlTriggerSpecConversionUtilities.getTriggerTemplate(data);
        String infoDescription = RPTXmlTriggerSpecConversionUtilities.getFiringTemplate(data);
        Object[] outputFields = RPTXmlTriggerSpecConversionUtilities.getOutputFields(data);
        int[] acceptedSourceActions = RPTXmlTriggerSpecConversionUtilities.getAcceptedSourceActions(data);
        // Both expressions fall back to "" when their attribute is absent, so the constructor
        // never receives null for them here.
        String condition = data.getAttributeStringValue(conditionAttribute, "");
        String matchedCondition = data.getAttributeStringValue(matchedConditionAttribute, "");
        String levelId = RPTXmlTriggerSpecConversionUtilities.getActualLevelId(data);
        // Defaults to true when the attribute is absent. It is applied through setCompile after
        // construction, because the constructor takes no such argument.
        boolean compile = data.getAttributeBooleanValue("compile", true);

        // The trigger id is passed as null; the id written by createTriggerSpecBase is not read
        // back in this method.
        RPTStatelessTreeTriggerElementSpec result = new RPTStatelessTreeTriggerElementSpec(null, condition, outputDescription,
                infoDescription, outputName, outputFields, acceptedSourceActions,
                matchedCondition, levelId);
        result.setCompile(compile);
        return result;
    }
}
