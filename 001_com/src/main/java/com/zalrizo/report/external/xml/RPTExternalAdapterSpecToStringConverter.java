/*
 * Converts an external adapter specification to and from XML text. Writing builds a
 * ReportSpecification element with one Parameter child per parameter, then parses it into XMLData.
 * It then adds the adapter type attribute and the inherited spec properties before rendering.
 * Reading does the reverse. It requires the root element, its adapterType and name attributes, and
 * both attributes on every Parameter, and throws a conversion exception that names the missing
 * attribute and tag. The tag and attribute constants are shared by both directions, so text
 * written here is read back by the same names.
 */
package com.zalrizo.report.external.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.external.RPTExternalAdapterSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlAbstractReportSpecToStringConverter;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataUtil;

/**
 * An implementation of the <code>IRPTSpecToStringConverter</code> interface that converts specifications
 * from/to an XML text forms.
 *
 */
public class RPTExternalAdapterSpecToStringConverter extends RPTXmlAbstractReportSpecToStringConverter
{

    /**
     * These names must stay identical for writing and reading; renaming any of them makes
     * previously written text unreadable by convertStringToRPTElementSpec.
     */
    private static final String reportSpecificationTag = "ReportSpecification";
    private static final String adapterTypeAttribute = "adapterType";
    private static final String parameterTag = "Parameter";
    private static final String nameAttribute = "name";
    private static final String valueAttribute = "value";

    public Class getElementSpecClass()
    {
        return RPTExternalAdapterSpec.class;
    }

    public IRPTElementSpec createDefaultSpec()
    {
        // Every constructor argument is null, so the default spec has no adapter type, report name
        // or parameters.
        return new RPTExternalAdapterSpec(null, null, null, null);
    }

    public String convertRPTElementSpecToString(IRPTElementSpec spec) throws RPTCannotConvertSpecException
    {
        // A spec of any other class is rejected with an RPTBadClassException, wrapped so callers
        // only see RPTCannotConvertSpecException.
        if (!(spec instanceof RPTExternalAdapterSpec))
            throw new RPTCannotConvertSpecException(
                    new RPTBadClassException(RPTExternalAdapterSpec.class.getName(), spec.getClass().getName()));

        RPTExternalAdapterSpec recSpec = (RPTExternalAdapterSpec)spec;

        // For a single parameter named p, the text built below is " <ReportSpecification>
        // <Parameter name="p" value="..." />  </ReportSpecification> ", with the surrounding
        // spaces kept.
        StringBuffer sb = new StringBuffer(" <");
        // <ReportSpecification
        sb.append(reportSpecificationTag).append("> ");

        int paramCount = recSpec.getParameterCount();
        for (int i = 0; i < paramCount; ++i)
        {
            String paramName = recSpec.getParameterNameAt(i);
            // The value is looked up by name and passed through XMLDataUtil.replaceWithEscaping
            // before it goes inside the quoted value attribute.
            String paramValue = XMLDataUtil.replaceWithEscaping(recSpec.getParameterValue(paramName));
            // <Parameter name="<name>" value="<value>"/>
            sb.append(" <").append(parameterTag).append(' ').append(nameAttribute).append("=\"").append(paramName).
                    append("\" ").append(valueAttribute).append("=\"").append(paramValue).append("\" /> ");
        }

        // </ReportSpecification>
        sb.append(" </").append(reportSpecificationTag).append("> ");


        try
        {
            XMLData xml = XMLData.valueOfWithException(sb.toString());

            // The text has already parsed at this point, but conversion still fails with the spec
            // class name if that class has no registered element type.
            if (RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()) == null)
                throw new RPTCannotConvertSpecException(getElementSpecClass().getName());

            // The adapter type is set on the parsed root rather than written into the text.
            // savePropertiesToXML then adds the properties kept by the abstract report spec before
            // the XML is rendered.
            xml.setAttributeValue(adapterTypeAttribute, recSpec.getType());
            xml = savePropertiesToXML(recSpec, xml);
            return xml.stringValue(true, false);
        }
        catch (XMLBadDataException e)
        {
            // A parse failure is reported together with the generated text, so the offending
            // parameter value can be seen.
            throw new RPTXmlCannotConvertSpecException(sb.toString(), e);
        }
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String specText) throws RPTCannotConvertSpecException
    {
        // Null and zero-length input are both treated as a missing string.
        if (specText == null || specText.length() <= 0)
            throw RPTCannotConvertSpecException.createStringIsNull();

        XMLData xml = null;
        try
        {
            xml = XMLData.valueOfWithException(specText);
        }
        catch (XMLBadDataException e)
        {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(specText, e);
        }

        // Everything below reads from the ReportSpecification element; without it nothing can be
        // converted.
        xml = xml.getDocumentPart(reportSpecificationTag);
        if (xml == null)
            throw new RPTXmlCannotConvertSpecException(reportSpecificationTag);

        // Both root attributes are mandatory. A missing one raises an exception naming the
        // attribute and the ReportSpecification tag.
        String adapterType = xml.getAttributeStringValue(adapterTypeAttribute, null);
        if (adapterType == null)
            throw new RPTXmlCannotConvertSpecException(adapterTypeAttribute, reportSpecificationTag);

        String reportName = xml.getAttributeStringValue(nameAttribute, null);
        if (reportName == null)
            throw new RPTXmlCannotConvertSpecException(nameAttribute, reportSpecificationTag);

        // Names and values are kept in document order, so index i in both arrays describes the
        // same Parameter. With no Parameter children both arrays are empty.
        XMLData[] parameters = xml.getChildrenByTagName(parameterTag);
        int count = parameters.length;
        String[] paramNames = new String[count];
        String[] paramValues = new String[count];
        for (int i = 0; i < count; ++i)
        {
            XMLData paramData = parameters[i];
            paramNames[i] = paramData.getAttributeStringValue(nameAttribute, null);
            if (paramNames[i] == null)
                throw new RPTXmlCannotConvertSpecException(nameAttribute, parameterTag);
            paramValues[i] = paramData.getAttributeStringValue(valueAttribute, null);
            if (paramValues[i] == null)
                throw new RPTXmlCannotConvertSpecException(valueAttribute, parameterTag);
        }

        IRPTElementSpec elementSpec = new RPTExternalAdapterSpec(adapterType, reportName, paramNames, paramValues);
        // The cast holds because the spec was just constructed here. loadPropertiesFromXML fills
        // in the inherited properties from the same root element.
        elementSpec = loadPropertiesFromXML((com.zalrizo.report.RPTAbstractReportSpec) elementSpec, xml);

        return elementSpec;
    }
}
