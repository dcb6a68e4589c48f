/*
 * Maps a FAST table element spec to and from XML. It adds FAST-specific attributes and a nested
 * FastClient part to what the table spec converter already handles. Reading casts the superclass
 * result and then sets every FAST field, supplying defaults where attributes are absent. Writing
 * emits the report names unconditionally and the other values only when they are non-null. As a
 * result, a null reconnection-started message or metadata identifier is not kept through a round
 * trip: each is read back as its default.
 */
package com.zalrizo.report.fast;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.xml.RPTTableElementSpecToStringConverter;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.xml.XMLData;

public class RPTFastTableElementSpecConverter extends RPTTableElementSpecToStringConverter {
    public static final String FAST_CLIENT_ELEMENT = "FastClient";
    public static final String FAST_CLIENT_CONFIG_ID_ATTR = "fastClientConfigId";
    public static final String REPORT_MANAGER_NAME_ATTR = "reportManagerName";
    public static final String REPORT_NAME_ATTR = "reportName";
    public static final String FILTER_ATTR = "filter";
    public static final String LEVEL_ID_ATTR = "levelId";
    public static final String SESSION_ID_ATTR = "sessionId";
    public static final String USER_ID_ATTR = "userId";
    public static final String META_DATA_NAME_ATTR = "metaDataName";
    public static final String FIELDS_EXCLUDE_FROM_SUBSCRIPTION_ATTR = "fieldsExcludeFromSubscription";
    public static final String RECONNECTION_STARTED_MESSAGE_ATTR = "reconnectionStartedMessage";
    public static final String RECONNECTION_PAUSED_MESSAGE_ATTR = "reconnectionPausedMessage";

    /**
     * Get the class of the report element specification that this converter handles.
     *
     * @return the class
     */
    @Override
    public Class<? extends RPTFastTableElementSpec> getElementSpecClass() {
        return RPTFastTableElementSpec.class;
    }

    @Override
    public IRPTElementSpec convertXMLDataToRPTElementSpec(XMLData xmlData) throws RPTCannotConvertSpecException {
        // The cast holds only if the superclass builds the spec through createTableElementSpec
        // below.
        RPTFastTableElementSpec spec = (RPTFastTableElementSpec) super.convertXMLDataToRPTElementSpec(xmlData);
        // An absent attribute yields null, which makes the element fall back to the nested
        // FastClient configuration.
        spec.setFastClientConfigId(xmlData.getAttributeStringValue(FAST_CLIENT_CONFIG_ID_ATTR, null));
        // Read even when an id is present; the element then ignores it in favour of the registry
        // entry.
        spec.setFastClientConfig(xmlData.getDocumentPart(FAST_CLIENT_ELEMENT));
        // Report manager and report name use the overload without a default, unlike the optional
        // attributes that pass an explicit null.
        spec.setReportManagerName(xmlData.getAttributeStringValue(REPORT_MANAGER_NAME_ATTR));
        spec.setReportName(xmlData.getAttributeStringValue(REPORT_NAME_ATTR));
        spec.setFilter(xmlData.getAttributeStringValue(FILTER_ATTR, null));
        spec.setLevelId(xmlData.getAttributeStringValue(LEVEL_ID_ATTR, null));
        spec.setSessionId(xmlData.getAttributeStringValue(SESSION_ID_ATTR, null));
        spec.setUserId(xmlData.getAttributeStringValue(USER_ID_ATTR, null));
        // Without a metaDataName attribute, the table metadata identifier already read by the
        // superclass is stored in its String.valueOf form.
        spec.setMetaDataIdentifier(xmlData.getAttributeStringValue(META_DATA_NAME_ATTR, String.valueOf(spec.getTableMetaDataIdentifier())));
        // The cast selects the array overload with a null default, so a missing attribute leaves
        // every field subscribed.
        spec.setFieldsExcludeFromSubscription(xmlData.getAttributeArrayValue(FIELDS_EXCLUDE_FROM_SUBSCRIPTION_ATTR, (String[]) null));
        // An absent attribute gives the default reconnection text, not null.
        spec.setReconnectionStartedMessage(xmlData.getAttributeStringValue(RECONNECTION_STARTED_MESSAGE_ATTR,
                RPTFastTableElementSpec.DEFAULT_RECONNECTION_MESSAGE));
        spec.setReconnectionPausedMessage(xmlData.getAttributeStringValue(RECONNECTION_PAUSED_MESSAGE_ATTR, null));
        return spec;
    }

    @Override
    public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec rptElementSpec) throws RPTCannotConvertSpecException {
        final XMLData xmlData = super.convertRPTElementSpecToXMLData(rptElementSpec);
        final RPTFastTableElementSpec elementSpec = (RPTFastTableElementSpec) rptElementSpec;
        // The id and the nested configuration are written independently, so a spec carrying both
        // keeps both in the XML.
        if (elementSpec.getFastClientConfigId() != null) {
            xmlData.setAttributeValue(FAST_CLIENT_CONFIG_ID_ATTR, elementSpec.getFastClientConfigId());
        }
        if (elementSpec.getFastClientConfig() != null) {
            // Added as nested data, which reading later looks up as the FastClient document part.
            xmlData.addData(elementSpec.getFastClientConfig());
        }

        // Written without a null check, unlike every other FAST value below.
        xmlData.setAttributeValue(REPORT_MANAGER_NAME_ATTR, elementSpec.getReportManagerName());
        xmlData.setAttributeValue(REPORT_NAME_ATTR, elementSpec.getReportName());
        if (elementSpec.getFilter() != null) {
            xmlData.setAttributeValue(FILTER_ATTR, elementSpec.getFilter());
        }
        if (elementSpec.getLevelId() != null) {
            xmlData.setAttributeValue(LEVEL_ID_ATTR, elementSpec.getLevelId());
        }
        if (elementSpec.getSessionId() != null) {
            xmlData.setAttributeValue(SESSION_ID_ATTR, elementSpec.getSessionId());
        }
        if (elementSpec.getUserId() != null) {
            xmlData.setAttributeValue(USER_ID_ATTR, elementSpec.getUserId());
        }

        if (elementSpec.getMetaDataIdentifier() != null) {
            xmlData.setAttributeValue(META_DATA_NAME_ATTR, elementSpec.getMetaDataIdentifier());
        }

        if (elementSpec.getFieldsExcludeFromSubscription() != null) {
            xmlData.setAttributeValue(FIELDS_EXCLUDE_FROM_SUBSCRIPTION_ATTR, elementSpec.getFieldsExcludeFromSubscription());
        }

        // Skipped only when null; the default reconnection text is written out like any other
        // message.
        if (elementSpec.getReconnectionStartedMessage() != null) {
            xmlData.setAttributeValue(RECONNECTION_STARTED_MESSAGE_ATTR, elementSpec.getReconnectionStartedMessage());
        }

        if (elementSpec.getReconnectionPausedMessage() != null) {
            xmlData.setAttributeValue(RECONNECTION_PAUSED_MESSAGE_ATTR, elementSpec.getReconnectionPausedMessage());
        }
        return xmlData;
    }

    @Override
    protected RPTTableElementSpec createTableElementSpec(Object[] fields, Object name, IParametersContainer parameters, int maxRowCount) {
        // Only fields, name and parameters are passed on; the maximum row count is not given to
        // this constructor.
        return new RPTFastTableElementSpec(fields, name, parameters);
    }
}
