/*
 * Converts a tree filter element spec to and from an XML string whose single ReportElement root
 * carries type, expression and, optionally, tree metadata name attributes. Writing takes the type
 * name from the element type registry and the text from the spec's row filter. Reading parses the
 * string and requires the root and its type attribute. It then resolves the fields metadata, by
 * name or else from the default tree metadata, and rebuilds the boolean expression against it. The
 * default spec is bound to the default tree metadata identifier.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeFilterElementSpec;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Element;

public class RPTTreeFilterElementSpecToStringConverter
    implements IRPTElementSpecToStringConverter<RPTTreeFilterElementSpec> {

    private static final String ELEMENT_TAG = "ReportElement";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String EXPRESSION_ATTRIBUTE = "expression";
    private static final String TREE_META_DATA_NAME_ATTRIBUTE = "treeMetaDataName";

    @Override
    public Class<RPTTreeFilterElementSpec> getElementSpecClass() {
        return RPTTreeFilterElementSpec.class;
    }

    @Override
    public String convertRPTElementSpecToString(RPTTreeFilterElementSpec elementSpec)
        throws RPTCannotConvertSpecException {
        XMLData filterData = new XMLData();
        Element rootElement = filterData.createNewElement(ELEMENT_TAG);
        filterData.setDocumentRoot(rootElement);
        // The type name is looked up in the registry by this converter's spec class, so it matches
        // whatever type the registry maps that class to.
        XMLData.setAttributeValueImpl(rootElement, TYPE_ATTRIBUTE, RPTElementTypeRegistry.getInstance().getElementType(
                getElementSpecClass()));
        XMLData.setAttributeValueImpl(rootElement, EXPRESSION_ATTRIBUTE, elementSpec.getRowFilter().getExpressionText());
        // The metadata name is written only when the spec has an identifier; without it, reading
        // falls back to the default tree metadata.
        if (elementSpec.getTreeFilterMetaDataIdentifier() != null) {
            XMLData.setAttributeValueImpl(rootElement, TREE_META_DATA_NAME_ATTRIBUTE, elementSpec
                    .getTreeFilterMetaDataIdentifier().toString());
        }
        return filterData.stringValue(true, false);
    }

    @Override
    public RPTTreeFilterElementSpec convertStringToRPTElementSpec(String builtString)
        throws RPTCannotConvertSpecException {
        // An empty string is rejected the same way as null, before any XML parsing is attempted.
        if (builtString == null || builtString.length() <= 0) {
            throw RPTCannotConvertSpecException.createStringIsNull();
        }
        XMLData filterData = null;
        try {
            filterData = XMLData.valueOfWithException(builtString);
        } catch (XMLBadDataException ex) {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(builtString, ex);
        }

        XMLData reportElementData = filterData.getDocumentPart(ELEMENT_TAG);
        if (reportElementData == null) {
            throw new RPTXmlCannotConvertSpecException(ELEMENT_TAG);
        }

        // The type is only checked for presence; its value is not compared against the registry.
        String type = reportElementData.getAttributeStringValue(TYPE_ATTRIBUTE, null);
        if (type == null) {
            throw new RPTXmlCannotConvertSpecException(TYPE_ATTRIBUTE, ELEMENT_TAG);
        }

        IFieldsMetaData metaData = null;
        String treeMetaDataName = reportElementData.getAttributeStringValue(TREE_META_DATA_NAME_ATTRIBUTE, null);
        if (treeMetaDataName != null) {
            // A name that is present but unknown fails the whole conversion instead of falling
            // back to the default metadata.
            IRPTTreeMetaData treeMetaData = RPTTreeElementSpec.getTreeMetaData(treeMetaDataName);
            if (treeMetaData == null) {
                throw new RPTCannotConvertSpecException(RPTConfigurationException
                        .createUnknownMetaDataName(treeMetaDataName.toString()));
            }
            metaData = treeMetaData.getFieldsMetaData();
        } else {
            metaData = RPTTreeElementSpec.getDefaultTreeMetaData().getFieldsMetaData();
        }

        ValueBoolExpr expression;
        try {
            // A missing expression attribute is parsed as the empty string.
            expression = new ValueBoolExpr(metaData, reportElementData.getAttributeStringValue(EXPRESSION_ATTRIBUTE,
                    ""));
        } catch (ExprException ex) {
            // A filter text that does not parse does not fail the conversion; the spec gets an
            // expression built from the metadata alone.
            expression = new ValueBoolExpr(metaData);
        }
        // The spec keeps the raw attribute value as its identifier, which is null when the
        // attribute was absent even though the default metadata was used for parsing.
        return new RPTTreeFilterElementSpec(expression, treeMetaDataName);
    }

    @Override
    public RPTTreeFilterElementSpec createDefaultSpec() {
        return new RPTTreeFilterElementSpec(RPTTreeElementSpec.getDefaultTreeMetaData().getIdentifier());
    }
}
