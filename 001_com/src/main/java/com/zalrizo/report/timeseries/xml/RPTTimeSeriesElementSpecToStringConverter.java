/*
 * Turns a time-series element spec into a small XML string and back. The write side creates a
 * ReportElement root carrying two attributes: the registry's type name for this spec class and the
 * buffer size. The read side parses the string, finds that element and rebuilds the spec from its
 * buffer size alone, so the type attribute is written but never read back here. createDefaultSpec
 * supplies a spec built with its no-argument constructor.
 */
package com.zalrizo.report.timeseries.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTBadClassException;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.xml.RPTXmlCannotConvertSpecException;
import com.zalrizo.report.timeseries.RPTTimeSeriesElementSpec;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

/** 
 * Converts RPTTimeSeriesElementSpec to/from String.
 */
public class RPTTimeSeriesElementSpecToStringConverter
    implements IRPTElementSpecToStringConverter
{
    private static final String ELEMENT_NAME = "ReportElement";
    private static final String BUFFER_SIZE_ATTRIBUTE = "bufferSize";
    private static final String TYPE_ATTRIBUTE = "type";

    /** (non-Javadoc)
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#getElementSpecClass()
     */
    public Class getElementSpecClass()
    {
        return RPTTimeSeriesElementSpec.class;
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertRPTElementSpecToString(com.zalrizo.report.IRPTElementSpec)
     */
    public String convertRPTElementSpecToString(IRPTElementSpec spec)
            throws RPTCannotConvertSpecException
    {
        // A spec of any other class is rejected with a bad-class cause that names the expected and
        // the actual class names.
        if(!(spec instanceof RPTTimeSeriesElementSpec)){
            throw  new RPTCannotConvertSpecException(new RPTBadClassException(RPTTimeSeriesElementSpec.class.getName(), spec.getClass().getName()));
        }
        RPTTimeSeriesElementSpec reportSpec = (RPTTimeSeriesElementSpec)spec;
        XMLData data = new XMLData();
        data.setDocumentRoot(data.createNewElement(ELEMENT_NAME));
        // The type value is looked up in the element type registry by the class
        // getElementSpecClass returns, so it follows whatever name that class is registered under.
        data.setAttributeValue(TYPE_ATTRIBUTE, 
                RPTElementTypeRegistry.getInstance().getElementType(getElementSpecClass()));
        data.setAttributeValue(BUFFER_SIZE_ATTRIBUTE, reportSpec.getBufferSize());
        return data.stringValue(true, false);
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#convertStringToRPTElementSpec(java.lang.String)
     */
    public IRPTElementSpec convertStringToRPTElementSpec(String specStr)
            throws RPTCannotConvertSpecException
    {
        // A null string and an empty string are treated alike, and both get the string-is-null
        // exception.
        if(specStr == null || specStr.length() <= 0){
            throw RPTCannotConvertSpecException.createStringIsNull();
        }
        XMLData xData = null;
        try
        {
            // A parse failure is wrapped together with the input string that could not be
            // converted.
            xData = XMLData.valueOfWithException(specStr);
        }
        catch (XMLBadDataException ex)
        {
            throw RPTCannotConvertSpecException.createStringCannotBeConverted(specStr, ex);
        }
        XMLData elementData = xData.getDocumentPart(ELEMENT_NAME);
        if(elementData == null){
            throw new RPTXmlCannotConvertSpecException(ELEMENT_NAME);
        }
        // A missing bufferSize falls back to Integer.MAX_VALUE, so an input whose ReportElement
        // carries only a type attribute yields a spec with a buffer size of 2147483647.
        int bufferSize = elementData.getAttributeIntegerValue(BUFFER_SIZE_ATTRIBUTE, Integer.MAX_VALUE);
        return new RPTTimeSeriesElementSpec(bufferSize);
    }

    /** (non-Javadoc)
     * @see com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter#createDefaultSpec()
     */
    public IRPTElementSpec createDefaultSpec()
    {
        return new RPTTimeSeriesElementSpec();
    }

}
