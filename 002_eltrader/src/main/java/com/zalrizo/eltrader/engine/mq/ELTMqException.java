package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.util.IValueProvider;

/**
 * Base class for MQ-related exceptions.
 *
 */
public class ELTMqException extends ELTEngineException {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private so instances are made through ELTMqExceptionFactory; the cause is wrapped
     * under the NESTED_EXCEPTION message key.
     */
    ELTMqException(Throwable t) {
        super(NESTED_EXCEPTION, t);
    }

    /**
     * Returns IValueProvider that can provide the value of "exceptionMsg".
     *
     * @return IValueProvider that returns the triggering exception message for "exceptionMsg", null otherwise.
     */
    public IValueProvider getValueProvider() {
        // Answers only the "exceptionMsg" parameter; any other parameter, or null, yields null.
        return new IValueProvider() {
            public Object getValue(Object parameter) {
                String v = null;
                if (null != parameter && parameter.equals(EXCEPTION_MSG)) {
                    v = ELTMqException.this.getTriggeringExceptionMessage();
                }
                return v;
            }
        };
    }

    protected static final String NESTED_EXCEPTION = "NestedException";
    protected static final String EXCEPTION_MSG = "exceptionMsg";
}
