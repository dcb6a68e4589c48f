/*
 * Serializes a record filter element spec to an XML string and rebuilds it from one. Writing puts
 * everything on a single root element as attributes: the registry type name, the filter expression
 * text, the optional metadata name and the remove-events flag. Reading parses the string and
 * requires the root element and a type attribute. It then resolves the field metadata, by name or
 * through the default, before compiling the expression against those fields. Missing or malformed
 * optional parts fall back to defaults rather than failing.
 */
package com.zalrizo.report.record.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.record.RPTRecordFilterElementSpec;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.metadata.IMetaData;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Element;

public class RPTRecordFilterElementSpecToStringConverter implements IRPTElementSpecToStringConverter {
    
    /**
     * Reading looks up a document part by this name, so writer and reader must agree on it.
     */
    private static final String rootElementName = "ReportElement";
    private static final String typeAttributeName = "type";
    private static final String expressionAttributeName = "expression";
    private static final String recordMetaDataNameAttributeName = "recordMetaDataName";
    private static final String shouldGenerateRemoveEventsAttributeName = "shouldGenerateRemoveEvents";
    

    public Class getElementSpecClass() {
        return RPTRecordFilterElementSpec.class;
    }


    public String convertRPTElementSpecToString(IRPTElementSpec spec) throws RPTCannotConvertSpecException {
        if (!(spec instanceof RPTRecordFilterElementSpec)) {
            throw new RPTCannotConvertSpecException(new RPTBadClassException(RPTRecordFilterElementSpec.class.getName(), spec.getClass().getName()));
        }
        RPTRecordFilterElementSpec filterSpec = (RPTRecordFilterElementSpec) spec;
        XMLData data = new XMLData();
        Element root = data.createNewElement(rootElementName);
        data.setDocumentRoot(root);
        // The type comes from the element type registry for this converter's spec class, so that
        // class must be registered there before any conversion.
        XMLData.setAttributeValueImpl(root, typeAttributeName, RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));
        XMLData.setAttributeValueImpl(root, expressionAttributeName, filterSpec.getRowFilter().getExpressionText());
        // The metadata name is optional and is written only when present, so reading can tell
        // "named" from "default".
        Object recordMetadataName = filterSpec.getRecordFilterMetaDataIdentifier();
        if (recordMetadataName != null) {
            XMLData.setAttributeValueImpl(root, recordMetaDataNameAttributeName, recordMetadataName.toString());
        }
        // Stored as "true" or "false"; reading a missing value yields false.
        XMLData.setAttributeValueImpl(root, shouldGenerateRemoveEventsAttributeName, new Boolean(filterSpec.getShouldGenerateRemoveEvents()).toString());
        return data.stringValue(true, false);
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException {
        // A null or empty string fails before any XML parsing is attempted.
        if (specString == null || specString.length() <= 0) {
            throw RPTCannotConvertSpecException.createStringIsNull();
        }
        XMLData data = null;
        try {
            data = XMLData.valueOfWithException(specString);
        } catch (XMLBadDataException e) {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(specString, e);
        }
        XMLData rootData = data.getDocumentPart(rootElementName);
        if (rootData == null) {
            throw new RPTXmlCannotConvertSpecException(rootElementName);
        }
        // Only the presence of the type attribute is checked; its value is not compared with this
        // converter's type.
        if (rootData.getAttributeStringValue(typeAttributeName, null) == null) {
            throw new RPTXmlCannotConvertSpecException(typeAttributeName, rootElementName);
        }
        boolean shouldGenerateRemoveEvents = rootData.getAttributeBooleanValue(shouldGenerateRemoveEventsAttributeName, false);
        String recordMetaDataName = rootData.getAttributeStringValue(recordMetaDataNameAttributeName, null);
        IFieldsMetaData filterRowMetaData;
        // A named metadata that cannot be resolved is an error, while an absent name silently uses
        // the default metadata's fields.
        if (recordMetaDataName != null) {
            IMetaData metaData = RPTRecordFilterElementSpec.getMetaData(recordMetaDataName);
            if (metaData == null) {
                throw new RPTCannotConvertSpecException(RPTConfigurationException.createUnknownMetaDataName(recordMetaDataName.toString()));
            }
            filterRowMetaData = metaData.getFieldsMetaData();
        }
        else {
            filterRowMetaData = RPTRecordFilterElementSpec.getDefaultMetaData().getFieldsMetaData();
        }
        ValueBoolExpr expr;
        try {
            // A missing expression attribute is passed on as an empty string.
            expr = new ValueBoolExpr(filterRowMetaData, rootData.getAttributeStringValue(expressionAttributeName, ""));
        } catch (ExprException e) {
            expr = new ValueBoolExpr(filterRowMetaData);
        }
        // The name is passed through as read, so it stays null when the attribute was absent.
        return new RPTRecordFilterElementSpec(expr, recordMetaDataName, shouldGenerateRemoveEvents);
    }

    public IRPTElementSpec createDefaultSpec() {
        // The default spec is bound to the default metadata's identifier, which matches the
        // fallback used when reading.
        return new RPTRecordFilterElementSpec(RPTRecordFilterElementSpec.getDefaultMetaData().getIdentifier());
    }
}
