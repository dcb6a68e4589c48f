/*
 * Converts a filtered record event converter spec, with a main level filter and optional filters
 * for other levels, to and from an XML string. Writing puts the type, level, main filter as SQL
 * text, its fields metadata name and two boolean flags on a ReportElement root. Other levels with
 * non-empty filters go into a LevelFiltersList child. Reading requires type and level, collects
 * the per-level pairs and merges the main level into them. It parses every filter against the
 * named tree metadata, but only when both the main filter and the metadata name are present.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTConfigurationException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.tree.IRPTTreeMetaData;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeFilteredRecordEventConverterElementSpec;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.bool.ValueBoolExpr;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class RPTTreeFilteredRecordEventConverterElementSpecToStringConverter
    implements IRPTElementSpecToStringConverter {

    private static final String ELEMENT_TAG = "ReportElement";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String LEVEL_ATTRIBUTE = "level";
    /**
     * Writing and reading both use this constant for the main filter, and it differs in spelling
     * from the per-level attribute below, so the two must not be merged.
     */
    private static final String FILTER_EXPRESSION_ATTRIBUTE = "filerExpression";
    private static final String TREE_META_DATA_NAME_ATTRIBUTE = "treeMetaDataName";
    private static final String SHOULD_GENERATE_REMOVE_EVENT_ATTRIBUTE = "shouldGenerateRemoveEvent";
    private static final String SEND_RECORD_UPDATE_ON_TREE_UPDATE_ATTRIBUTE = "sendRecordUpdateOnTreeUpdate";
    private static final String LEVEL_FILTERS_LIST_TAG = "LevelFiltersList";
    private static final String LEVEL_FILTER_TAG = "LevelFilter";
    private static final String LEVEL_ID_ATTRIBUTE = "levelId";
    private static final String FILTER_EXPRESSION_ATTRIBUTE2 = "filterExpression";

    @Override
    public Class getElementSpecClass() {
        return RPTTreeFilteredRecordEventConverterElementSpec.class;
    }

    @Override
    public String convertRPTElementSpecToString(IRPTElementSpec elementSpec)
        throws RPTCannotConvertSpecException {
        // The interface is used raw, so the spec type is only checked here at run time; a wrong
        // class is reported with the expected and actual class names.
        if (!(elementSpec instanceof RPTTreeFilteredRecordEventConverterElementSpec)) {
            throw new RPTCannotConvertSpecException(new RPTBadClassException(
                    RPTTreeFilteredRecordEventConverterElementSpec.class.getName(),
                    elementSpec.getClass().getName()));
        }
        RPTTreeFilteredRecordEventConverterElementSpec spec = (RPTTreeFilteredRecordEventConverterElementSpec) elementSpec;
        XMLData xmlData = new XMLData();
        Element root = xmlData.createNewElement(ELEMENT_TAG);
        xmlData.setDocumentRoot(root);
        XMLData.setAttributeValueImpl(root, TYPE_ATTRIBUTE, RPTElementTypeRegistry.getInstance().getElementType(
                getElementSpecClass()));
        // The level identifier is stored as its text, so reading always gives back String
        // identifiers.
        XMLData.setAttributeValueImpl(root, LEVEL_ATTRIBUTE, spec.getLevelIdentifier().toString());
        // Without a main filter, neither the filter text nor the metadata name is written, and
        // reading then leaves every parsed expression null.
        if (spec.getFilterExpression() != null) {
            XMLData.setAttributeValueImpl(root, FILTER_EXPRESSION_ATTRIBUTE, spec.getFilterExpression()
                    .toSQLString());
            // The metadata name comes from the filter's own fields metadata; reading looks the
            // tree metadata up under this same name.
            XMLData.setAttributeValueImpl(root, TREE_META_DATA_NAME_ATTRIBUTE, spec.getFilterExpression()
                    .getFieldsMetaData().getName());
        }
        XMLData.setAttributeValueImpl(root, SHOULD_GENERATE_REMOVE_EVENT_ATTRIBUTE, String.valueOf(spec
                .getShouldGenerateRemoveEvent()));
        XMLData.setAttributeValueImpl(root, SEND_RECORD_UPDATE_ON_TREE_UPDATE_ATTRIBUTE, String.valueOf(spec
                .getSendRecordUpdateOnTreeUpdate()));

        // A spec with only one level has nothing beyond the main filter, so no list is built.
        if (spec.getLevels().length > 1) {
            XMLData listData = XMLData.newInstance(LEVEL_FILTERS_LIST_TAG);
            boolean anyExpressionAdded = false;
            for (int i = 0; i < spec.getLevels().length; i++) {
                Object level = spec.getLevels()[i];
                // The main level is skipped because its filter is already in the root attribute.
                if (spec.getLevelIdentifier().equals(level)) {
                    continue;
                }
                String expressionText = spec.getFilterExpression(level).toSQLString();
                // Levels whose filter renders as empty text are left out. For example, with main
                // level A, B filtered by "x > 1" and C unfiltered, only B is listed, and reading
                // yields levels [B, A].
                if (expressionText.length() > 0) {
                    XMLData dataPart = XMLData.newInstance(LEVEL_FILTER_TAG);
                    dataPart.setAttributeValue(LEVEL_ID_ATTRIBUTE, level.toString());
                    dataPart.setAttributeValue(FILTER_EXPRESSION_ATTRIBUTE2, expressionText);
                    listData.addData(dataPart);
                    anyExpressionAdded = true;
                }
            }
            // The list element is attached only if it holds at least one entry, so an empty
            // LevelFiltersList is never written.
            if (anyExpressionAdded) {
                xmlData.addData(listData);
            }
        }

        return xmlData.stringValue(true, false);
    }

    @Override
    public IRPTElementSpec convertStringToRPTElementSpec(String builtString)
        throws RPTCannotConvertSpecException {
        if (builtString == null || builtString.length() <= 0) {
            throw RPTCannotConvertSpecException.createStringIsNull();
        }
        XMLData xmlData = null;
        try {
            xmlData = XMLData.valueOfWithException(builtString);
        } catch (XMLBadDataException ex) {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(builtString, ex);
        }
        XMLData data = xmlData.getDocumentPart(ELEMENT_TAG);
        if (data == null) {
            throw new RPTXmlCannotConvertSpecException(ELEMENT_TAG);
        }

        String type = data.getAttributeStringValue(TYPE_ATTRIBUTE, null);
        if (type == null) {
            throw new RPTXmlCannotConvertSpecException(TYPE_ATTRIBUTE, ELEMENT_TAG);
        }

        String level = data.getAttributeStringValue(LEVEL_ATTRIBUTE, null);
        if (level == null) {
            throw new RPTXmlCannotConvertSpecException(LEVEL_ATTRIBUTE, ELEMENT_TAG);
        }

        // When the flags are absent, remove events default to on and record updates on tree
        // updates default to off.
        boolean shouldGenerateRemove = data.getAttributeBooleanValue(SHOULD_GENERATE_REMOVE_EVENT_ATTRIBUTE, true);
        boolean sendRecordUpdateOnTreeUpdate = data.getAttributeBooleanValue(SEND_RECORD_UPDATE_ON_TREE_UPDATE_ATTRIBUTE,
                false);

        String expressionText = data.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE, null);
        String treeMetaDataName = data.getAttributeStringValue(TREE_META_DATA_NAME_ATTRIBUTE, null);

        List levels = new ArrayList();
        List expressions = new ArrayList();

        // Only the first LevelFiltersList is read; any further ones are ignored.
        ISizedIterator filtersParts = data.getDocumentPartsByTagName(LEVEL_FILTERS_LIST_TAG);
        if (filtersParts.hasNext()) {
            XMLData filterPart = (XMLData) filtersParts.next();
            ISizedIterator filterPartIt = filterPart.getDocumentPartsByTagName(LEVEL_FILTER_TAG);
            while (filterPartIt.hasNext()) {
                XMLData fpart = (XMLData) filterPartIt.next();
                String levelId = fpart.getAttributeStringValue(LEVEL_ID_ATTRIBUTE, "");
                String expression = fpart.getAttributeStringValue(FILTER_EXPRESSION_ATTRIBUTE2, "");
                // Entries missing either a level id or an expression are dropped, which keeps the
                // two lists parallel.
                if (levelId.length() > 0 && expression.length() > 0) {
                    levels.add(levelId);
                    expressions.add(expression);
                }
            }
        }

        // The main level's filter joins the per-level filters unless that level is already listed
        int index = levels.indexOf(level);
        // When the main level is already listed, the listed filter is the one kept; a differing
        // root attribute is only logged at debug level.
        if (index >= 0) {
            if (!((String) expressions.get(index)).equals(expressionText)) {
                GlobalSystem.getLogFacility()
                        .debug()
                        .write(
                                "Expression '" + expressionText + "' for level '" + level.toString()
                                        + "' mismatches filter '" + (String) expressions.get(index) + "'.");
            }
        } else {
            // The main level is appended last, so it follows every listed level in the resulting
            // arrays, and its expression may be null here.
            levels.add(level);
            expressions.add(expressionText);
        }

        Object[] levelsArray = new Object[levels.size()];
        levels.toArray(levelsArray);
        ValueBoolExpr[] expressionsArray = new ValueBoolExpr[expressions.size()];
        // If either the main filter or the metadata name is missing, the expression array stays
        // all null but still has one slot per level.
        if (expressionText != null && treeMetaDataName != null) {
            IRPTTreeMetaData treeMetaData = RPTTreeElementSpec.getTreeMetaData(treeMetaDataName);
            if (treeMetaData == null) {
                throw new RPTCannotConvertSpecException(RPTConfigurationException.createUnknownMetaDataName(treeMetaDataName));
            }
            IFieldsMetaData metaData = treeMetaData.getFieldsMetaData();
            // A filter that does not parse fails the conversion.
            try {
                for (int i = 0; i < levelsArray.length; i++) {
                    // Index i addresses both lists because levels and expressions were always
                    // added in pairs.
                    expressionsArray[i] = new ValueBoolExpr(metaData, (String) expressions.get(i));
                }
            } catch (ExprException ex) {
                throw RPTCannotConvertSpecException.createStringCannotBeConverted(builtString, ex);
            }
        }
        return new RPTTreeFilteredRecordEventConverterElementSpec(level, levelsArray,
                expressionsArray, shouldGenerateRemove, sendRecordUpdateOnTreeUpdate);
    }

    @Override
    public IRPTElementSpec createDefaultSpec() {
        // The default spec has an empty level identifier and no filter expression.
        return new RPTTreeFilteredRecordEventConverterElementSpec("", null, true, false);
    }
}
