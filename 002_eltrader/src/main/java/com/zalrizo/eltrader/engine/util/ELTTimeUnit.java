/*
 * Two time units, each holding its length in milliseconds, looked up from the attribute strings
 * "sec" and "min".
 */
package com.zalrizo.eltrader.engine.util;

/**
 * Time units.
 *
 */
public enum ELTTimeUnit {
    
    SECOND(1000),
    MINUTE(60 * 1000);
    
    private long millis;
    
    private ELTTimeUnit(long millis) {
        this.millis = millis;
    }
    
    public long toMillis() {
        return millis;
    }
    
    public static ELTTimeUnit valueOfXmlAttr(final String val) {
        if ("sec".equals(val)) {
            return SECOND;
        } else if ("min".equals(val)) {
            return MINUTE;
        } else {
            // Null or any other string is rejected here instead of falling back to a default unit.
            throw new IllegalArgumentException("Illegal time unit value: " + val);
        }
    }

}
