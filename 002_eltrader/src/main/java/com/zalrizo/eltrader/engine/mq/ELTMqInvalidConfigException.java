/*
 * Configuration error that wraps a cause under the NestedException message key. It exposes a value
 * provider that fills in the cause's message when the error is formatted.
 */
package com.zalrizo.eltrader.engine.mq;

import com.zalrizo.eltrader.engine.ELTEngineException;
import com.zalrizo.util.IValueProvider;

public class ELTMqInvalidConfigException extends ELTEngineException {

    private static final long serialVersionUID = 0x01L;

    protected static final String NESTED_EXCEPTION = "NestedException";
    protected static final String EXCEPTION_MSG = "exceptionMsg";

    ELTMqInvalidConfigException(Throwable cause) {
        super(NESTED_EXCEPTION, cause);
    }

    public IValueProvider getValueProvider() {
        return new IValueProvider() {

            // Answers only the exceptionMsg key, with the triggering exception's message; any
            // other key, or null, gives null.
            public Object getValue(Object key) {
                String message = null;
                if (null != key && key.equals(EXCEPTION_MSG)) {
                    message = getTriggeringExceptionMessage();
                }
                return message;
            }
        };
    }
}
