package com.zalrizo.recorddata;

import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.xml.XMLData;

/**
 * A dummy assigner. Just claims that any record can be for any provider, and
 * doesn't know anything about a provider's content
 * 
 */
public class RDDummyProviderAssigner implements IRDProviderAssigner
{
    /**
     * Constructor. Does nothing.
     */
    public RDDummyProviderAssigner()
    {
    }

    /**
     * Nothing to set up, because every answer below is a constant.
     */
    public void initialize(String configName, XMLData cfgData,
        RDProvider[] providers)
    {
    }

    /**
     * Always returns "true"!
     */
    public boolean isNameForProvider(String name, RDProvider provider)
    {
        // Every provider accepts every name, so a record may be claimed by more than one provider.
        return true;
    }

    /**
     * Returns true even though no binding is kept.
     */
    public boolean onRecordUnsubscribed(String name)
    {
    	return true;
    }
    
    /**
     * Callers must read an empty array as "unknown", not as "no provider".
     */
    public String[] getProvidersForRecordName(String recName)
    {
    	// An empty list of providers should be interpreted as "unknown"
        return EmptyArrays.STRING_ARRAY;
    }

    /**
     * No configuration is held, so there is nothing to reload.
     */
    public void reloadConfig(String configName) {
        
    }
}
