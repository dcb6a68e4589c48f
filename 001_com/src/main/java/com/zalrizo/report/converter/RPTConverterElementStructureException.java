package com.zalrizo.report.converter;

import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.util.IValueProvider;

/**
 * This kind of element structure exception indicates that the converter
 * element structure is invalid
 * 
 */
public class RPTConverterElementStructureException
    extends RPTElementStructureException {

    private static final long serialVersionUID = 1L;
    // error codes
    protected static final String CONVERTER_IS_UNKNOWN =
        "ConverterIsUnknown";
    // argument keys
    protected static final String CONVERTER_IDENTIFIER = "converter";

    private Object converterIdentifier;

    /**
     * Creates an instance of the RPTConverterElementStructureException class.
     */
    public RPTConverterElementStructureException() {
    }

    /**
     * Creates an instance of the RPTConverterElementStructureException class.
     * 
     * @param converterIdentifier converter identifier
     */
    public RPTConverterElementStructureException(Object converterIdentifier) {
        // Only this constructor sets the error code; the no-argument one leaves it as the
        // superclass sets it.
        setErrorCode(CONVERTER_IS_UNKNOWN);
        this.converterIdentifier = converterIdentifier;
    }

    // description:
    // This method returns converter identifier associated with the exception
    // arguments:
    // none
    // result:
    // the converter identifier
    public Object getConverterIdentifier() {
        return converterIdentifier;
    }

    // description:
    // This method returns a object that provides values corresponding to
    // specified argument keys
    // arguments:
    // none
    // result:
    // a value provider
    public com.zalrizo.util.IValueProvider getValueProvider() {
        return new com.zalrizo.util.IValueProvider() {
            public Object getValue(Object key) {
                // Throws NullPointerException on a null key, since equals is called on the key.
                if (key.equals(CONVERTER_IDENTIFIER)) {
                    return getConverterIdentifier();
                } else {
                    // Any key other than CONVERTER_IDENTIFIER yields null.
                    return null;
                }
            }
        };
    }

}
