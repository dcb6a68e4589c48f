/*
 * Converts element specs to and from strings by delegating to the shared converter registry. For
 * parsing, it reads the "type" attribute of the XML text and resolves it to a spec class through
 * the element type registry. It then passes that class and the original text to the registry. It
 * has no spec class of its own, so the two class-bound methods throw.
 */
package com.zalrizo.report.specconverters.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTElementTypeRegistry;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;
import com.zalrizo.util.xml.XMLData;

public class RPTDefaultElementSpecToStringConverter implements
		IRPTElementSpecToStringConverter {
    private final static String TYPE_TAG = "type";
    /**
     * Formatting flag passed to the registry on every spec-to-string conversion.
     */
    private boolean prettyPrint;

    /**
     * Defaults to pretty-printed output.
     */
    public RPTDefaultElementSpecToStringConverter() {
        this(true);
	}
    public RPTDefaultElementSpecToStringConverter(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }
    public String convertRPTElementSpecToString(IRPTElementSpec spec)
            throws RPTCannotConvertSpecException {
        // The registry picks the converter for the spec's class; this method only supplies the
        // formatting flag.
        return RPTElementSpecToStringConverterRegistry.getInstance().convertRPTElementSpecToString(spec, prettyPrint);
    }
    
    public IRPTElementSpec convertStringToRPTElementSpec(String str)
            throws RPTCannotConvertSpecException  {
        XMLData xmlData = XMLData.valueOf(str);        
        String type = xmlData.getAttributeStringValue(TYPE_TAG);
        Class elementSpecClass = RPTElementTypeRegistry.getInstance().getElementSpecClass(type);
        if (type == null) {
            // Reports an attribute-not-found error, with the attribute name as the missing object
            // and the whole input text as its location.
            throw new RPTXmlCannotConvertSpecException(TYPE_TAG, str);
        }
        return RPTElementSpecToStringConverterRegistry.getInstance().convertStringToRPTElementSpec(elementSpecClass, str);
    }

    /**
     * Throws, so this converter cannot be looked up or registered by spec class.
     */
    public Class getElementSpecClass() {
        throw new UnsupportedOperationException("This converter should never be used by RPTElementSpecToStringConverterRegistry");
    }

    public IRPTElementSpec createDefaultSpec() {
        throw new UnsupportedOperationException("This converter hasn't spec class");
    }
}
