/*
 * Each adapter kind implements this: createOutwardAdapter returns an IAdminAssistant built from
 * one config, createInwardAdapter attaches an adapter to a given assistant, and
 * destroyInwardAdapter removes what was attached for that same assistant.
 */
package com.zalrizo.security.distribution.assistant.adapters;

import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.configprovider.IInwardAdapterConfigProvider;
import com.zalrizo.util.configprovider.IOutwardAdapterConfigProvider;

public interface IAdminAssistantAdapterFactory {
	public IAdminAssistant createOutwardAdapter(IOutwardAdapterConfigProvider configProvider) throws CannotConnectException;

    public void createInwardAdapter(IInwardAdapterConfigProvider configProvider,
									IAdminAssistant assistant) throws CannotConnectException;

	public void destroyInwardAdapter(IAdminAssistant assistant);
}
