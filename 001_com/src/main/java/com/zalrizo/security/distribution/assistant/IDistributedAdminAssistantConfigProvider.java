package com.zalrizo.security.distribution.assistant;

import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.util.configprovider.InwardAdapterListConfigProvider;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;

/**
 * Extension of {@link IAdminAssistantConfigProvider} 
 * for the distributed classes of the administration assistant.
 *  
 *
 */
public interface IDistributedAdminAssistantConfigProvider extends IAdminAssistantConfigProvider {
	/**
	 * @return configuration data used for retrieving parameters of 
	 *         inward adapters providing access
	 *         to the administration assistant from other processes.
	 */
	public InwardAdapterListConfigProvider getInwardAdapterListConfigProvider();

	/**
	 * @return configuration data used for retrieving parameters of an outward  
	 *         adapter providing access to the administration assistant from the current process.
	 */
	public OutwardAdapterConfigProvider getOutwardAdapterConfigProvider();
}
