/*
 * Engine exception that carries only a cause, passing null as its message text.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.engine.ELTEngineException;

public final class ELTMessageSendException extends ELTEngineException {

    private static final long serialVersionUID = -647677468597869887L;

    public ELTMessageSendException(Throwable cause) {
        super(null, cause);
    }

}
