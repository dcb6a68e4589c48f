package com.zalrizo.marketdata;

/**
 * This interface must be implemented by each provider to translate ProviderID into
 * app ID and do the reverse.
 */
public interface IMDExchangeTranslator
{
    /**
     * Returns the exchange ID the provider uses for the given application exchange ID.
     */
    public abstract String getProviderExchangeIdByApp(String exchange);

    /**
     * The reverse of getProviderExchangeIdByApp.
     */
    public abstract String getAppExchangeIdByProvider(String exchange);
}
