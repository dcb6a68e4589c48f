package com.zalrizo.report.distribution.adapters;

/**
 * Provides access information for distributed element's remote access
 */
public interface IRPTAccessInfoData {
	
	/**
	 * Returns report's name, manager's name, domain name.
	 * @return name of requested entity
	 */
	public String getAdapterReference();
	
	/**
	 * Returns entity kind.
	 * @return descriptor of requested entity
	 */
	public String getAdapterKind();
};
