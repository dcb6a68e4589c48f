package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionName;

/**
 * Visitor belonging to the design pattern with the same name.
 * <p>
 * Visitor is defined with a class that represent object that can be visited,
 * and with a class that represents a visitor itself
 *
 */
public interface IELTConnectionVisitor {

    /**
     * Visits single connection.
     * @param connectionName the name of connection
     * @throws ELTStopVisitingException visitor can stop the iteration by throwing this exception
     */
    void visitConnection(ELTConnectionName connectionName) throws ELTStopVisitingException;

}
