/*
 * Converts chain report specs to and from XML. Writing wraps the XML of each element, produced by
 * the converter registry, in a ReportSpecification element, parses the result and adds the
 * report's properties. Reading locates the ReportSpecification part, looks up each ReportElement
 * child's type in the element type registry and has the converter registry rebuild that element
 * from its text. One lazily created instance is shared through getDefaultConverter.
 */
package com.zalrizo.report.chainreport.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.chainreport.RPTChainReportSpec;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.report.specconverters.xml.RPTXmlAbstractReportSpecToStringConverter;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

public class RPTChainReportSpecToStringConverter
        extends RPTXmlAbstractReportSpecToStringConverter {

    private static final String SPEC_TAG = "ReportSpecification";
    public static final String ELEMENT_SPEC_TAG = "ReportElement";

    private static RPTChainReportSpecToStringConverter defaultConverter = null;

    public static RPTChainReportSpecToStringConverter getDefaultConverter() {
        // The instance is created on the first call rather than when the class loads.
        if (null == defaultConverter) {
            synchronized (RPTChainReportSpecToStringConverter.class) {
                if (null == defaultConverter) {
                    defaultConverter = new RPTChainReportSpecToStringConverter();
                }
            }
        }
        return defaultConverter;
    }

    public Class getElementSpecClass() {
        return RPTChainReportSpec.class;
    }

    public String convertRPTElementSpecToString(IRPTElementSpec spec)
            throws RPTCannotConvertSpecException {
        return convertRPTElementSpecToXMLData(spec).stringValue(true, false);
    }

    public XMLData convertRPTElementSpecToXMLData(IRPTElementSpec spec)
            throws RPTCannotConvertSpecException {
        // Other spec types are rejected with a bad-class cause naming the expected and the actual
        // class; a null spec throws NullPointerException at spec.getClass().
        if (!(spec instanceof RPTChainReportSpec)) {
            throw new RPTCannotConvertSpecException(
                    new RPTBadClassException(RPTChainReportSpec.class.getName(),
                            spec.getClass().getName()));
        }
        RPTChainReportSpec reportSpec = (RPTChainReportSpec)spec;
        // Builds the wrapper as plain text, for example " <ReportSpecification> ...element XML...
        // </ReportSpecification> ", then parses it, so each element's string must be well-formed
        // XML for the parse to succeed.
        StringBuilder sb = new StringBuilder(" <");
        sb.append(SPEC_TAG);
        sb.append("> ");
        int cnt = reportSpec.getElementSpecCount();
        for (int i = 0; i < cnt; i++) {
            IRPTElementSpec elementSpec = reportSpec.getElementSpecAt(i);
            // The registry chooses the converter from the element's class, so each element is
            // written in its own format.
            String s = RPTElementSpecToStringConverterRegistry
                    .getInstance().convertRPTElementSpecToString(elementSpec);
            sb.append(s);
        }
        sb.append(" </");
        sb.append(SPEC_TAG);
        sb.append("> ");
        try {
            XMLData data = XMLData.valueOfWithException(sb.toString());
            // Report-level properties are attached to the parsed data, which is where
            // convertXMLDataToRPTElementSpec reads them back with loadPropertiesFromXML.
            savePropertiesToXML(reportSpec, data);
            return data;
        } catch (XMLBadDataException e) {
            // The failing text is passed along so the bad XML can be seen in the error.
            throw new RPTXmlCannotConvertSpecException(sb.toString(), e);
        }
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String spec)
            throws RPTCannotConvertSpecException {
        // Null or empty input is rejected before any parsing is tried.
        if ((spec == null) || (spec.length() <= 0))
            throw RPTCannotConvertSpecException.createStringIsNull();

        XMLData data = null;
        try {
            data = XMLData.valueOfWithException(spec);
        } catch (XMLBadDataException e) {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(spec, e);
        }
        // Only the ReportSpecification part is used; if it is absent, the error names that tag.
        XMLData subElement = data.getDocumentPart(SPEC_TAG);
        if (subElement == null)
            throw new RPTXmlCannotConvertSpecException(SPEC_TAG);

        return convertXMLDataToRPTElementSpec(subElement);
    }

    public IRPTElementSpec convertXMLDataToRPTElementSpec(XMLData subElement)
            throws RPTCannotConvertSpecException {
        // A missing name attribute gives a null name, which the constructor accepts but
        // checkStructure later rejects.
        String reportName = subElement.getAttributeStringValue("name", null);
        // Only ReportElement children are read, and their document order becomes the chain order.
        XMLData subElements[] = subElement.getChildrenByTagName(ELEMENT_SPEC_TAG);
        IRPTElementSpec specs[] = new IRPTElementSpec[subElements.length];
        for (int i = 0; i < subElements.length; i++) {
            XMLData el = subElements[i];
            String type = el.getAttributeStringValue("type", null);
            // Every element needs a type attribute, because the type alone picks the spec class to
            // rebuild.
            if (type == null)
                throw new RPTXmlCannotConvertSpecException("type", ELEMENT_SPEC_TAG);
            Class cl = RPTElementTypeRegistry.getInstance().getElementSpecClass(type);
            specs[i] = RPTElementSpecToStringConverterRegistry
                    .getInstance().convertStringToRPTElementSpec(
                            cl, el.stringValue());
        }
        RPTChainReportSpec rptSpec = new RPTChainReportSpec(reportName, specs);
        loadPropertiesFromXML(rptSpec, subElement);
        return rptSpec;
    }

    /**
     * Creates default spec.
     *
     * @return default rpt spec instance
     */
    public IRPTElementSpec createDefaultSpec() {
        // The default is unnamed and has no elements, so it fails checkStructure until it gets a
        // name.
        return new RPTChainReportSpec();
    }

}
