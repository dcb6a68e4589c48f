/*
 * Describes an external configuration by its type, such as XML, and by its resource name.
 */
package com.zalrizo.report.system.tree;

public interface IRPTExternalResourceProvider {
	
	public static final String CONFIGURATION_TYPE_XML = "XML";
	
	public String getConfigurationType();
	public String getConfigurationResourceName();

}
