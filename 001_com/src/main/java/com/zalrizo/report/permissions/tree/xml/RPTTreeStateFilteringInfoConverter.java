/*
 * Converts a tree-state filtering object to and from a three-level XML tree: a
 * RestrictionGroupList root holding one LevelRestrictionList per tree metadata name, each holding
 * one Restriction element per restricted level. Writing walks the metadata names supplied by the
 * report utility functions and asks the filtering object for each name's level ids and optional
 * boolean expression, which is stored as SQL text. Reading walks the same elements back into a
 * flat array of level restriction entries and hands it to the filtering object's constructor. The
 * element and attribute names below are shared by both directions, so the two methods must stay in
 * step.
 */
package com.zalrizo.report.permissions.tree.xml;

import com.zalrizo.report.permissions.tree.RPTTreeStateFilteringInfo;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.security.permissions.xml.parameter.AbstractComplexTypeConverter;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;

/**
 * XML converter for <code>RPTTreeStateFilteringInfo</code>
 */
public class RPTTreeStateFilteringInfoConverter extends AbstractComplexTypeConverter
{
    public static final String IDENTIFIER = "treeFilteringInfo";

    /**
     * Renaming any of these constants changes the format for both methods at once, so XML written
     * with the old names would no longer be read back.
     */
    private static final String RESTRICTION_GROUP_LIST_ELEMENT = "RestrictionGroupList";
    private static final String LEVEL_RESTRICTION_LIST_ELEMENT = "LevelRestrictionList";
    private static final String RESTRICTION_ELEMENT = "Restriction";
    private static final String META_DATA_ID_ATTRIBUTE = "metaDataId";
    private static final String LEVEL_ID_ATTRIBUTE = "levelId";
    private static final String EXPRESSION_ATTRIBUTE = "expression";

    @Override
    public String getIdentifier()
    {
        return IDENTIFIER;
    }

    @Override
    public XMLData convertToXml(Object value)
    {
        // A null value also fails this check, because instanceof is false for null.
        if (!(value instanceof RPTTreeStateFilteringInfo))
            throw new IllegalArgumentException("Value should be an instance of RPTTreeStateFilteringInfo");

        RPTTreeStateFilteringInfo treeFilteringInfo = (RPTTreeStateFilteringInfo)value;
        XMLData xmldata = new XMLData();

        xmldata.setDocumentRoot(xmldata.createNewElement(RESTRICTION_GROUP_LIST_ELEMENT));
        // Groups follow the fixed list of tree metadata names, not the filtering object, so one
        // LevelRestrictionList is written per name whatever the object holds for it.
        String[] metaDataNames = RPTUtilityFunctions.getTreeMetaDataNames();
        for (int i = 0; i < metaDataNames.length; i++)
        {
            XMLData restrictionList = new XMLData();
            restrictionList.setDocumentRoot(restrictionList.createNewElement(LEVEL_RESTRICTION_LIST_ELEMENT));
            restrictionList.setAttributeValue(META_DATA_ID_ATTRIBUTE, metaDataNames[i]);
            String[] levelIds = treeFilteringInfo.getRestrictedLevelIds(metaDataNames[i]);
            for (int j = 0; j < levelIds.length; j++)
            {
                XMLData levelRestriction = new XMLData();
                levelRestriction.setDocumentRoot(levelRestriction.createNewElement(RESTRICTION_ELEMENT));
                levelRestriction.setAttributeValue(LEVEL_ID_ATTRIBUTE, levelIds[j]);
                BoolExpr expr = treeFilteringInfo.getExpression(metaDataNames[i], levelIds[j]); 
                // With no expression the attribute is left out, and reading that element later
                // yields a null expression for the level.
                if (expr != null)
                    levelRestriction.setAttributeValue(EXPRESSION_ATTRIBUTE, expr.toSQLString());
                restrictionList.addData(levelRestriction);
            }
            xmldata.addData(restrictionList);
        }
        return xmldata;
    }

    @Override
    public Object convertFromXml(XMLData xmlData)
    {
        ArrayList levelRestrictionInfoList = new ArrayList();
        XMLData restrictionGroupData = null;
        // A null input or a document without the root element still produces a filtering object,
        // built from an empty array, rather than null.
        if (xmlData != null)
            restrictionGroupData = xmlData.getDocumentPart(RESTRICTION_GROUP_LIST_ELEMENT);
        if (restrictionGroupData != null)
        {
            for (ISizedIterator i = restrictionGroupData.getDocumentPartsByTagName(LEVEL_RESTRICTION_LIST_ELEMENT); i.hasNext();)
            {
                XMLData restrictionList = (XMLData)i.next();
                String metaDataId = restrictionList.getAttributeStringValue(META_DATA_ID_ATTRIBUTE, null);
                for (ISizedIterator j = restrictionList.getDocumentPartsByTagName(RESTRICTION_ELEMENT); j.hasNext();)
                {
                    XMLData levelRestriction = (XMLData)j.next();
                    String levelId = levelRestriction.getAttributeStringValue(LEVEL_ID_ATTRIBUTE, null);
                    // A restriction lacking either id is skipped silently; a list lacking
                    // metaDataId loses all of its restrictions.
                    if (metaDataId != null && levelId != null)
                    {
                        // The expression stays as SQL text here; it is passed to the entry
                        // constructor as a string.
                        String expr = levelRestriction.getAttributeStringValue(EXPRESSION_ATTRIBUTE, null);
                        levelRestrictionInfoList.add(new RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo(metaDataId, levelId, expr));
                    }
                }
            }
        }
        // The typed array is sized from the list, so two groups with two and one valid
        // restrictions give an array of three entries.
        RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo[] levelRestrictionInfos =
            new RPTTreeStateFilteringInfo.RPTLevelRestrictionInfo[levelRestrictionInfoList.size()];
        levelRestrictionInfoList.toArray(levelRestrictionInfos);
        return new RPTTreeStateFilteringInfo(levelRestrictionInfos);
    }

    @Override
    public Class getTypeClass()
    {
        return RPTTreeStateFilteringInfo.class;
    }
}
