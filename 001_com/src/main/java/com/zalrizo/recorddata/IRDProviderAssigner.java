/*
 * Maps record names to providers. It is initialised with a name, XML config and the provider
 * array, then answers which providers serve a name.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.xml.XMLData;

public interface IRDProviderAssigner {
	void initialize(String pName, XMLData pConfig, RDProvider[] pProviders);
	boolean isNameForProvider(String pName, RDProvider pProvider);
	boolean onRecordUnsubscribed(String pName);

	String[] getProvidersForRecordName(String pName);
	void reloadConfig(String pName);
}
