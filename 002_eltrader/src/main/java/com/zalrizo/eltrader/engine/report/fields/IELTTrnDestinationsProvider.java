/*
 * Declares a lookup that returns destination strings for a named connection.
 */
package com.zalrizo.eltrader.engine.report.fields;

public interface IELTTrnDestinationsProvider {
    
    public abstract String[] getTrnDestinations(String connection_);

}
