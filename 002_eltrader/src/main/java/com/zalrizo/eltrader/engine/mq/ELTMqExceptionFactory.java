/*
 * Wraps any Throwable in an ELTMqException or ELTMqInvalidConfigException through static methods;
 * ELTMqException's constructor is package-private, so code outside this package creates it through
 * here.
 */
package com.zalrizo.eltrader.engine.mq;

/**
 *
 * Creator for all MQ exceptions.
 */
public class ELTMqExceptionFactory {

    public static final ELTMqInvalidConfigException createInvalidConfigPropertiesException(Throwable e) {
        return new ELTMqInvalidConfigException(e);
    }

    public static final ELTMqException createMqException(Throwable e) {
        return new ELTMqException(e);
    }

}
