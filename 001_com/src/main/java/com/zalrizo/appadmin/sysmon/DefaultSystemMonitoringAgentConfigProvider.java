/*
 * Extends the base monitoring-agent configuration with one DefaultSeverityHandlerConfigProvider
 * per Severity element in the XML. They are kept in iterator order in an array that the agent
 * reads.
 */
package com.zalrizo.appadmin.sysmon;

import com.zalrizo.appadmin.configprovider.SystemMonitoringAgentConfigProvider;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

public class DefaultSystemMonitoringAgentConfigProvider extends SystemMonitoringAgentConfigProvider {

	public DefaultSystemMonitoringAgentConfigProvider() {
	}
	
	public DefaultSystemMonitoringAgentConfigProvider(XMLData parent) {
		super(parent);
	}
	
	/**
	 * The base initialize runs first. With null XML or no Severity elements the array stays null
	 * rather than empty. The array is sized from size() and filled from the iterator, so the two
	 * must agree.
	 */
	protected void initialize(XMLData xmlData){
		super.initialize(xmlData);
		if (null != xmlData) {
			ISizedIterator severityElements = xmlData.getDocumentPartsByTagName(SEVERITY_TAG);
			if (null != severityElements && 0 < severityElements.size()) {
				severityHandlerConfigProviders = new DefaultSeverityHandlerConfigProvider[severityElements.size()];
				int index = 0;
				while (severityElements.hasNext()) {
					severityHandlerConfigProviders[index] = createSeverityHandlerConfigProvider((XMLData)severityElements.next());
					++index;
				}
			}
		} // end if xmlData present 
	}
	
	protected void initDefault() {
		super.initDefault();
	}
	
	/**
	 * Subclasses can override this to build their own severity config type.
	 */
	protected DefaultSeverityHandlerConfigProvider createSeverityHandlerConfigProvider(XMLData parent) {
		return new DefaultSeverityHandlerConfigProvider(parent);
	}
	
	public DefaultSeverityHandlerConfigProvider[] getSeverityHandlerConfigProviders(){
		return severityHandlerConfigProviders;
	}
	
	/**
	 * Prints the implementation class on its own line, followed by each severity config, one per
	 * line.
	 */
	public String toString(){
		String result = "\n[ implementation class: " + getImplementationClass() + " ]";
		if (null != severityHandlerConfigProviders) {
			for (int i = 0; i < severityHandlerConfigProviders.length; ++i) {
				result += severityHandlerConfigProviders[i].toString() + "\n";
			}
		}
		return result;		
	}

	private DefaultSeverityHandlerConfigProvider[] severityHandlerConfigProviders;
	private static final String SEVERITY_TAG = "Severity";
}
