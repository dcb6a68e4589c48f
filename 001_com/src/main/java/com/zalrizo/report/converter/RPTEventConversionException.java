package com.zalrizo.report.converter;

import com.zalrizo.report.RPTException;
import com.zalrizo.util.IValueProvider;

/**
 * This kind of RPT exception indicates any error within event conversion
 * procedure
 *
 */
public class RPTEventConversionException
        extends RPTException {

    private static final long serialVersionUID = 1L;

    // argument keys
    private static final String errorKey = "error";

    /**
     * Creates an instance of the RPTEventConversionException class.
     *
     * @param e a triggering exception
     */
    public RPTEventConversionException(Throwable e) {
        super(e);
    }

    // description:
    // This method return a value provider to the corresponding keys.
    // arguments:
    // none
    // result:
    // a value provider
    protected IValueProvider getValueProvider() {
        return new IValueProvider() {
            public Object getValue(Object key) {
                // Comparing from the constant side lets a null key return null instead of
                // throwing.
                if (errorKey.equals(key)) {
                    // The value under "error" is the message of the exception passed to the
                    // constructor.
                    return getTriggeringExceptionMessage();
                } else {
                    return null;
                }
            }
        };
    }

}
