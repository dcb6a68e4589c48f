/*
 * Base for group filter converters that store a filter as XML under a GroupFilter element. Parsing
 * a filter string returns its GroupFilter part and turns both malformed XML and a missing element
 * into RPTGroupFilterConversionException. Building starts from a new GroupFilter element already
 * marked with the subclass's type string from getGroupFilterTypeString.
 */
package com.zalrizo.report.tree.xml;

import com.zalrizo.report.tree.IRPTGroupFilterConverter;
import com.zalrizo.report.tree.RPTGroupFilterConversionException;
import com.zalrizo.report.util.xml.RPTXmlTypeExtractor;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public abstract class RPTXmlAbstractGroupFilterConverter implements IRPTGroupFilterConverter {

    protected static final String ELEMENT_GROUP_FILTER = "GroupFilter";

    protected XMLData convertFilterStringToXml(String groupFilter) throws RPTGroupFilterConversionException {
        XMLData xmlData = null;
        try {
            xmlData = XMLData.valueOfWithException(groupFilter);
        } catch (XMLBadDataException ex) {
            throw new RPTGroupFilterConversionException(ex);
        }
        // The GroupFilter part is searched for in the parsed document rather than assumed to be
        // the root.
        XMLData xmlFilter = xmlData.getDocumentPart(ELEMENT_GROUP_FILTER);
        if (xmlFilter == null) {
            throw new RPTGroupFilterConversionException(XMLException.createElementNotFound(ELEMENT_GROUP_FILTER));
        }
        return xmlFilter;
    }

    protected XMLData createXmlFilterBase() {
        XMLData filterData = XMLData.newInstance(ELEMENT_GROUP_FILTER);
        RPTXmlTypeExtractor helper = new RPTXmlTypeExtractor();
        helper.putTypeString(filterData, getGroupFilterTypeString());
        return filterData;
    }
}
