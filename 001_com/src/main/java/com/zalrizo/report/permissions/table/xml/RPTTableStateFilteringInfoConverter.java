/*
 * Turns an RPTTableStateFilteringInfo into an XML fragment and reads such a fragment back. The
 * fragment has one RestrictionList root holding Restriction elements, each with a table metadata
 * id and a restriction expression as SQL text. Writing walks the table metadata names from
 * RPTUtilityFunctions and asks the info for each name's expression. Reading keeps the stored text
 * as it is and builds RPTRestrictionInfo entries without parsing it.
 */
package com.zalrizo.report.permissions.table.xml;

import com.zalrizo.report.permissions.table.RPTTableStateFilteringInfo;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.security.permissions.xml.parameter.AbstractComplexTypeConverter;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the {@link RPTTableStateFilteringInfo} information to an XML document portion and vice versa.
 *
 */
public class RPTTableStateFilteringInfoConverter extends AbstractComplexTypeConverter {

    public static final String IDENTIFIER = "tableFilteringInfo";
    private static final String restrictionListTag = "RestrictionList";
    private static final String restrictionTag = "Restriction";
    private static final String metaDataIdAttribute = "metaDataId";
    private static final String expressionAttribute = "expression";

    public String getIdentifier() {
        return IDENTIFIER;
    }

    /**
     * Only an RPTTableStateFilteringInfo is accepted; any other value, null included, fails the
     * instanceof check and raises IllegalArgumentException.
     */
    public XMLData convertToXml(Object value) {
        if (!(value instanceof RPTTableStateFilteringInfo)) {
            throw new IllegalArgumentException("Value should be an instance of RPTTableStateFilteringInfo");
        }
        RPTTableStateFilteringInfo filteringInfo = (RPTTableStateFilteringInfo)value;

        XMLData xmlData = new XMLData();
        xmlData.setDocumentRoot(xmlData.createNewElement(restrictionListTag));

        // One Restriction element is written per name in the order getTableMetaDataNames returns
        // them, whether or not the info restricts that table.
        String[] tableIds = RPTUtilityFunctions.getTableMetaDataNames();
        for (int i = 0; i < tableIds.length; i++) {
            XMLData levelDoc = new XMLData();
            levelDoc.setDocumentRoot(levelDoc.createNewElement(restrictionTag));
            levelDoc.setAttributeValue(metaDataIdAttribute, tableIds[i]);
            BoolExpr expr = filteringInfo.getExpression(tableIds[i]);
            // A table with no expression still gets the expression attribute, written as an empty
            // string.
            levelDoc.setAttributeValue(expressionAttribute, expr != null ? expr.toSQLString(): "");
            xmlData.addData(levelDoc);
        }

        return xmlData;
    }

    /**
     * A null document, or one without a RestrictionList part, gives an info built from an empty
     * array rather than null.
     */
    public Object convertFromXml(XMLData xml) {
        List restrictionInfos = new ArrayList();
        XMLData restrictionListXML = xml != null ? xml.getDocumentPart(restrictionListTag): null;
        if (restrictionListXML != null) {
            ISizedIterator levelRestrictionsIter = restrictionListXML.getDocumentPartsByTagName(restrictionTag);
            while (levelRestrictionsIter.hasNext()) {
                XMLData levelRestriction = (XMLData)levelRestrictionsIter.next();
                String tableId = levelRestriction.getAttributeStringValue(metaDataIdAttribute, null);
                // Restriction elements without a metaDataId are skipped, while a missing
                // expression attribute is passed on as null.
                if (tableId != null) {
                    String exprStr = levelRestriction.getAttributeStringValue(expressionAttribute, null);
                    RPTTableStateFilteringInfo.RPTRestrictionInfo restrictionInfo = new RPTTableStateFilteringInfo.RPTRestrictionInfo(tableId, exprStr);
                    restrictionInfos.add(restrictionInfo);
                }
            }
        }

        RPTTableStateFilteringInfo.RPTRestrictionInfo[] restrictionData = new RPTTableStateFilteringInfo.RPTRestrictionInfo[restrictionInfos.size()];
        // The entries keep the document order of the Restriction elements.
        restrictionInfos.toArray(restrictionData);
        RPTTableStateFilteringInfo filteringInfo = new RPTTableStateFilteringInfo(restrictionData);

        return filteringInfo;
    }

    public Class getTypeClass() {
        return RPTTableStateFilteringInfo.class;
    }
}
