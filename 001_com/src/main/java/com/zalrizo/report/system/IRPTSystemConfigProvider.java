package com.zalrizo.report.system;

import com.zalrizo.report.IRPTElementCreatorRegistry;
import com.zalrizo.report.IRPTReportManager;
import com.zalrizo.report.RPTReportManagerRegistry;
import com.zalrizo.report.config.IRPTReportInfoLoader;
import com.zalrizo.report.specconverters.IRPTElementSpecClassExtractor;
import com.zalrizo.report.specconverters.RPTElementSpecToStringConverterRegistry;

public interface IRPTSystemConfigProvider {
	/**
	 * Returns a string array with the report manager names that should be 
	 * auto-registered on the manager registry.
	 * @return string array report manager names
	 */
	public String[] getReportManagerNames();
	/**
	 * Returns the report manager registered by the passed manager name.
	 * @param reportManagerName the report manager name
	 * @return the report manager registered by the passed manager name, <b>null</b> when there is no such manager in the config provider
	 */
	public IRPTReportManager getReportManager(String reportManagerName);
	/**
	 * Returns the default manager name fot the registry.
	 * @return the default manager name fot the registry, <b>null</b> to make the registry auto-choose a default manager
	 */
	public String getDefaultReportManagerName();
	
	/**
	 * Returns a report manager registry instance to initialize the RPT system with.
	 * @return a report manager registry instance to initializethe RPT system with, <b>null</b> to make the registry use auto-created one
	 */
	public RPTReportManagerRegistry getReportManagerRegistry();
	/**
	 * Returns an element creator registry instance with custom element creators and to initialize the RPT system with.
	 * @return an element creator registry instance with custom element creators and to initialize the RPT system with, <b>null</b> to make the registry use auto-created one
	 */
	public IRPTElementCreatorRegistry getElementCreatorRegistry();
	/**
	 * Returns a spec to string converter registry holding spec to string converters and to initialize the RPT system with.
	 * @return a spec to string converter registry holding spec to string converters and to initialize the RPT system with, <b>null</b> to make the registry use auto-created one
	 */
	public RPTElementSpecToStringConverterRegistry getElementSpecToStringConverterRegistry();
	/**
	 * Returns an element spec class extractor to initialize the RPT system with.
	 * @return an element spec class extractor to initializethe RPT system with, <b>null</b> to make the registry use auto-created one
	 */
	public IRPTElementSpecClassExtractor getSpecClassExtractor();
    /***
     * Returns instance of {@link IRPTReportInfoLoader}
     * @return instance of {@link IRPTReportInfoLoader}
     */
	public IRPTReportInfoLoader getReportInfoLoader();
}
