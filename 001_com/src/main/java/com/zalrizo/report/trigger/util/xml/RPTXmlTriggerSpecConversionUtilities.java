/*
 * Converts condition and entity trigger specifications to and from attributes on a single
 * ReportElement XML element. On the read side, createXMLTriggerSpec parses and checks a string,
 * and the get methods then read single attributes, using defaults for absent ones. On the write
 * side, createTriggerSpecBase starts a new element tagged with the registered type of the spec
 * class, and the add and set methods write the spec's values as attributes. Lists such as output
 * field ids and accepted actions are stored as separator-joined strings, so the writer and the
 * reader must use the same separator.
 */
package com.zalrizo.report.trigger.util.xml;

import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.trigger.IRPTTriggerSourceActions;
import com.zalrizo.report.trigger.RPTConditionTriggerElementSpec;
import com.zalrizo.report.trigger.RPTEntityTriggerElementSpec;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

public class RPTXmlTriggerSpecConversionUtilities {

    /**
     * Tag of the root element; createXMLTriggerSpec rejects XML that does not contain it.
     */
    private static final String reportElementTag = "ReportElement";

    private static final String typeAttribute = "type";
    private static final String idAttribute = "id";
    private static final String triggerTemplateAttribute = "triggerTemplate";
    private static final String firingTemplateAttribute = "firingTemplate";
    private static final String metadataNameAttribute = "metadataName";
    private static final String tableTriggerMetaDataNameAttribute = "tableTriggerMetaDataName";
    private static final String treeTriggerMetaDataNameAttribute = "treeTriggerMetaDataName";
    private static final String conditionAttribute = "condition";
    private static final String outputFieldIdsAttribute = "outputFieldIds";
    private static final String matchingTemplateAttribute = "matchingTemplate";
    private static final String levelIdAttribute = "levelId";
    private static final String actionsAttribute = "actions";

    /**
     * Separator for every list-valued attribute, used both when joining on write and when
     * splitting on read.
     */
    private static final String listSeparator = ",";

    public static XMLData createTriggerSpecBase(Class triggerSpecType, Object id) {

        // create a new XML Data object with a report element root
        XMLData xmlData = new XMLData();
        // The type comes from the element type registry for the spec class, and
        // createXMLTriggerSpec later requires this attribute to be present.
        xmlData.setDocumentRoot(xmlData.createNewElement(reportElementTag));
        xmlData.setAttributeValue(typeAttribute, RPTElementTypeRegistry.getInstance().getElementType(triggerSpecType));

        return xmlData;
    }

    public static XMLData createXMLTriggerSpec(String triggerSpecString) throws RPTCannotConvertSpecException {

        // Null and empty strings are rejected before parsing, so callers get a conversion
        // exception rather than a parse failure.
        if (triggerSpecString == null || triggerSpecString.length() <= 0) {
            throw RPTCannotConvertSpecException.createStringIsNull();
        }

        XMLData xmlData;

        try {
            xmlData = XMLData.valueOfWithException(triggerSpecString);
        } catch (XMLBadDataException e) {
            // Parse failures are wrapped together with the input string, so this method only
            // throws the conversion exception type.
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(triggerSpecString, e);
        }

        // extract report element from the xml
        xmlData = xmlData.getDocumentPart(reportElementTag);

        if (xmlData == null) {
            throw new RPTXmlCannotConvertSpecException(reportElementTag);
        }

        // get report element type attribute
        String type = xmlData.getAttributeStringValue(typeAttribute, null);
        // A missing type is the only attribute check made here; the other attributes fall back to
        // defaults in the getters.
        if (type == null) {
            throw new RPTXmlCannotConvertSpecException(typeAttribute, reportElementTag);
        }

        return xmlData;
    }

    public static String getMetaDataName(XMLData xmlData) {

        // The first present attribute among metadataName, tableTriggerMetaDataName and
        // treeTriggerMetaDataName wins, and null is returned when none exists. Writing uses only
        // metadataName.
        String metadataName = xmlData.getAttributeStringValue(metadataNameAttribute, null);

        if (metadataName == null) {
            metadataName = xmlData.getAttributeStringValue(tableTriggerMetaDataNameAttribute, null);
        }

        if (metadataName == null) {
            metadataName = xmlData.getAttributeStringValue(treeTriggerMetaDataNameAttribute, null);
        }

        return metadataName;
    }

    public static String getTriggerTemplate(XMLData xmlData) {
        // An absent attribute yields an empty string, never null; the firing and matching template
        // getters below behave the same way.
        return xmlData.getAttributeStringValue(triggerTemplateAttribute, "");
    }

    public static String getFiringTemplate(XMLData xmlData) {
        return xmlData.getAttributeStringValue(firingTemplateAttribute, "");
    }

    public static String getMatchingTemplate(XMLData xmlData) {
        return xmlData.getAttributeStringValue(matchingTemplateAttribute, "");
    }

    public static Object[] getOutputFields(XMLData xmlData) {

        // An empty array, not null, is returned when the attribute is absent. For "a,b" the string
        // is split on the comma into two tokens.
        Object[] result = new Object[0];

        String outputFields = xmlData.getAttributeStringValue(outputFieldIdsAttribute, null);
        if (outputFields != null) {
            result = UtilityFunctions.getTokens(outputFields, listSeparator, true);
        }

        return result;
    }

    public static int[] getAcceptedSourceActions(XMLData xmlData) {

        // Without an actions attribute every source action is accepted; a value such as "1,3" is
        // split on the comma into the ints 1 and 3.
        int[] result = IRPTTriggerSourceActions.ALL_SOURCE_ACTIONS;

        String acceptedSourceActions = xmlData.getAttributeStringValue(actionsAttribute, null);
        if (acceptedSourceActions != null) {
            result = UtilityFunctions.getIntTokens(acceptedSourceActions, listSeparator);
        }

        return result;
    }

    public static void addConditionTriggerAttributes(XMLData xmlData, RPTConditionTriggerElementSpec spec) {

        String triggerTemplate = spec.getTriggerOutputTemplate();
        // A null or empty trigger template is not written, so reading it back gives the
        // empty-string default.
        if (triggerTemplate != null && triggerTemplate.length() > 0) {
            xmlData.setAttributeValue(triggerTemplateAttribute, spec.getTriggerOutputTemplate());
        }

        // firing template
        xmlData.setAttributeValue(firingTemplateAttribute, spec.getFiringInfoOutputTemplate());

        Object trigMetadataName = spec.getMetaDataIdentifier();
        // The identifier is stored as its toString value, so getMetaDataName returns it as a
        // String.
        if (trigMetadataName != null) {
            xmlData.setAttributeValue(metadataNameAttribute, trigMetadataName.toString());
        }

        Object[] fields = spec.getOutputFieldIds();
        // Field ids are converted to strings and joined with the separator, matching the split in
        // getOutputFields.
        if (fields != null && fields.length > 0) {
            xmlData.setAttributeValue(outputFieldIdsAttribute, UtilityFunctions.arrayToString(UtilityFunctions.toStringArray(spec.getOutputFieldIds()), listSeparator));
        }

        int[] acceptedSourceActions = spec.getAcceptedSourceActions();
        // An empty action array is left unwritten, and getAcceptedSourceActions then reads that
        // back as all source actions.
        if (acceptedSourceActions != null && acceptedSourceActions.length > 0) {
            xmlData.setAttributeValue(actionsAttribute, intArrayToString(acceptedSourceActions));
        }
    }

    private static String intArrayToString(int[] ints) {

        // The separator goes between items only: {1, 3} gives "1,3", and a null or empty array
        // gives an empty string.
        StringBuffer buffer = new StringBuffer();
        if (ints != null) {

            for (int i = 0; i < ints.length; i++) {

                buffer.append(ints[i]);

                if (i != ints.length - 1) {
                    buffer.append(listSeparator);
                }
            }
        }

        return buffer.toString();
    }

    public static void addEntityTriggerAttributes(XMLData xmlData, RPTEntityTriggerElementSpec spec) {

        // All condition attributes are written first, and the matching template is then added
        // unconditionally.
        addConditionTriggerAttributes(xmlData, spec);

        // matching template is a special for entity
        xmlData.setAttributeValue(matchingTemplateAttribute, spec.getMatchedEntityOutputTemplate());
    }

    public static String getActualLevelId(XMLData xmlData) {
        // Returns null when the attribute is absent; no default level is applied.
        return xmlData.getAttributeStringValue(levelIdAttribute, null);
    }

    public static void setActualLevelId(XMLData xmlData, Object levelId) {
        // A null level id writes nothing, so getActualLevelId then returns null.
        if (levelId != null) {
            xmlData.setAttributeValue(levelIdAttribute, levelId.toString());
        }
    }
}
