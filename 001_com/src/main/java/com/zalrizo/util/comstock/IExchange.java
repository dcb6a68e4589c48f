/*
 * An exchange seen from two sides: a provider id of any type and an application code, as
 * ExchangeMap keys them.
 */
package com.zalrizo.util.comstock;

public interface IExchange
{
    public Object getProviderId();

    public String getAppId();

    public String getCountry();
}
