package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTEngineException;

/**
 * Special exception used for stopping iteration over collection of objects.
 *
 */
public class ELTStopVisitingException extends ELTEngineException {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public ELTStopVisitingException() {
        // Takes no message or cause, so the exception only serves as a signal that ends the
        // iteration.
        super();
    }

}
